/*
 * Names the two SPAKE2 parties, who use opposite mask points.
 */
package com.solsavan.crypto.spake2

enum class Spake2Role { Alice, Bob }
