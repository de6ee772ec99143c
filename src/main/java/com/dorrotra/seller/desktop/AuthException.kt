/*
 * Exception type that AppModel.refresh catches to clear the saved token and shop.
 */
package com.dorrotra.seller.desktop

class AuthException : Exception("auth")
