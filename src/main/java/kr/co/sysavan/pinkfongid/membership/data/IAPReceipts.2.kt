package kr.co.sysavan.pinkfongid.membership.data

import java.math.BigInteger
import java.security.MessageDigest

fun List<IAPReceipt>.toTokenHash() : String{
    val tokens = this.map { it.token }
    // Sorting first makes the hash independent of receipt order; an empty list hashes the empty
    // byte array.
    val joinedString = (tokens.sorted().joinToString("")).toByteArray()
    val md = MessageDigest.getInstance("SHA-512")
    md.reset()
    md.update(joinedString)
    // Pads to 128 hex digits so leading zero bytes of the 64-byte digest are kept.
    val sha512 = String.format("%0128x", BigInteger(1, md.digest()))
    return sha512
}
