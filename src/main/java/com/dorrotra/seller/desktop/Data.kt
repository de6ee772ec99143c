package com.dorrotra.seller.desktop

// Normalize common Pakistani and UK local number forms to international digits
fun localToIntl(digits: String): String = when {
    // The local leading 0 is replaced by the country code; any other length or prefix passes
    // through unchanged.
    digits.length == 11 && digits.startsWith("03") -> "92" + digits.drop(1)
    digits.length == 10 && digits.startsWith("3")  -> "92" + digits
    digits.length == 11 && digits.startsWith("07") -> "44" + digits.drop(1) // UK
    digits.length == 10 && digits.startsWith("7")  -> "44" + digits
    else -> digits
}
