package com.dorverel.hermesandroid

/** 用户可见的错误包装器，附带原始错误链。 */
class HermesUserFacingException(message: String, cause: Throwable) : RuntimeException(message, cause)
