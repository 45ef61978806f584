package kr.co.sysavan.pinkfongid.membership.util

import android.content.Context
import android.view.View
import android.widget.Toast

import androidx.annotation.DimenRes
import androidx.annotation.StringRes

fun Context.toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

fun Context.toast(@StringRes res: Int) = Toast.makeText(this, res, Toast.LENGTH_SHORT).show()

/**
 * Multiplies by density, so it turns dp into pixels; 10 at density 2.0 gives 20, with the fraction
 * truncated.
 */
inline fun View.toDp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

/**
 * Answers pixels, scaled by density.
 */
fun View.getDimens(@DimenRes dimenResId: Int): Float = resources.getDimension(dimenResId)

/**
 * Divides the pixel dimension by density, giving dp; 48px at density 3.0 gives 16.
 */
fun View.fromDp(@DimenRes dimenResId: Int): Float = resources.getDimension(dimenResId) / resources.displayMetrics.density

/**
 * A member function wins over an extension with the same signature, so this calls Context's own
 * getString and not itself.
 */
fun Context.getString(@StringRes strResId: Int): String = getString(strResId)

/**
 * Plain-function forms of the extensions above, as views, dialogs and data classes call them; the
 * JVM names keep them apart from the extensions, which compile to the same signatures.
 */
@JvmName("toastOf")
fun toast(context: Context, msg: String) = context.toast(msg)

/**
 * Same JVM name as the String form, but the parameter types differ, so the signatures stay
 * distinct.
 */
@JvmName("toastOf")
fun toast(context: Context, @StringRes res: Int) = context.toast(res)

@JvmName("getStringOf")
fun getString(context: Context, @StringRes strResId: Int): String = context.getString(strResId)

@JvmName("getDimensOf")
fun getDimens(view: View, @DimenRes dimenResId: Int): Float = view.getDimens(dimenResId)
