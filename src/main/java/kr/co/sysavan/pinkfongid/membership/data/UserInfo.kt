package kr.co.sysavan.pinkfongid.membership.data

/** Signed-in user data from the sign-in SDK (see PidUserInfo). */
abstract class UserInfo
