/*
 * Signals unimplemented behaviour as an Error carrying the given message.
 */
package core.types

class UnimplementedError(message: String) : Error(message)
