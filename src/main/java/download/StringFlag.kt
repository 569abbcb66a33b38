/*
 * Mutable pair of an optional string value and an enabled switch.
 */
package download

class StringFlag(var value: String?, var enabled: Boolean)
