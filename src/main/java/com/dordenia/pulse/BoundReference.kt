package com.dordenia.pulse

/**
 * A bound method reference as the pages receive it: the receiver, and the method's owner, name
 * and JVM descriptor. Subclasses also implement the function type they are passed as.
 */
abstract class BoundReference(
    val arity: Int,
    val receiver: Any,
    val owner: Class<*>,
    val name: String,
    val signature: String,
    val flags: Int,
)
