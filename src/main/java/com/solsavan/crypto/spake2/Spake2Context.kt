/*
 * Runs one side of a SPAKE2 exchange on the curve with P = 2^255 − 19, using the nested Point
 * class for arithmetic in extended coordinates. generateMessage must run first: it stores the
 * private scalar, the password hash and this side's 32-byte message. processMessage then removes
 * the peer's password mask and hashes names, messages, the shared point and the password hash into
 * 64 bytes.
 */
package com.solsavan.crypto.spake2

import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

class Spake2Context(private val role: Spake2Role, private val myName: ByteArray, private val theirName: ByteArray) {
    private var privateKey = BigInteger.ZERO
    private var passwordScalar = BigInteger.ZERO
    private var passwordHash = ByteArray(0)
    private var myMessage = ByteArray(0)

    fun generateMessage(password: ByteArray): ByteArray {
        val privateBytes = ByteArray(64)
        SecureRandom().nextBytes(privateBytes)
        // Shifting left by three makes the private scalar a multiple of 8.
        privateKey = littleEndian(privateBytes).mod(ORDER).shiftLeft(3)
        passwordHash = MessageDigest.getInstance("SHA-512").digest(password)
        passwordScalar = cofactorMultiple(littleEndian(passwordHash).mod(ORDER))
        val passwordPoint = if (role == Spake2Role.Alice) POINT_M else POINT_N
        // For Alice the message is privateKey·BASE + passwordScalar·M, and for Bob it uses N
        // instead of M. The caller gets a copy, so it cannot alter the stored bytes that
        // processMessage later hashes.
        myMessage = BASE.times(privateKey).plus(passwordPoint.times(passwordScalar)).encode()
        return myMessage.copyOf()
    }

    @Throws(NoSuchAlgorithmException::class)
    fun processMessage(theirMessage: ByteArray?): ByteArray? {
        // Bad input yields null, not an exception: a missing or wrongly sized message here, or
        // bytes off the curve on the next line.
        if (theirMessage == null || theirMessage.size != POINT_SIZE) return null
        val theirPoint = Point.decode(theirMessage) ?: return null
        val theirPasswordPoint = if (role == Spake2Role.Alice) POINT_N else POINT_M
        // Subtracting the peer's mask leaves the peer's privateKey·BASE only if both passwords
        // match, so both sides reach the same sharedKey.
        val sharedPoint = theirPoint.plus(theirPasswordPoint.times(passwordScalar).negate())
        val sharedKey = sharedPoint.times(privateKey).encode()

        val transcript = MessageDigest.getInstance("SHA-512")
        // Fields are ordered Alice first whatever this side's role, so both parties hash identical
        // bytes.
        val aliceName = if (role == Spake2Role.Alice) myName else theirName
        val bobName = if (role == Spake2Role.Alice) theirName else myName
        val messageAlice = if (role == Spake2Role.Alice) myMessage else theirMessage
        val messageBob = if (role == Spake2Role.Alice) theirMessage else myMessage
        transcript.withLength(aliceName); transcript.withLength(bobName)
        transcript.withLength(messageAlice); transcript.withLength(messageBob)
        transcript.withLength(sharedKey); transcript.withLength(passwordHash)
        return transcript.digest()
    }

    fun destroy() {
        privateKey = BigInteger.ZERO; passwordScalar = BigInteger.ZERO; passwordHash.fill(0)
    }

    // Feeds the data prefixed by its length as a little-endian 64-bit value.
    private fun MessageDigest.withLength(data: ByteArray) {
        // For example, a 3-byte name is preceded by 03 00 00 00 00 00 00 00.
        update(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(data.size.toLong()).array()); update(data)
    }

    // Adds multiples of ORDER so the low three bits are cleared, making the scalar a multiple of the cofactor 8.
    private fun cofactorMultiple(scalar: BigInteger): BigInteger {
        var result = scalar
        var addend = ORDER
        // ORDER is odd, so adding ORDER·2^i flips bit i, keeps the lower bits and leaves the value
        // unchanged modulo ORDER.
        repeat(3) {
            if (result.testBit(it)) result = result.add(addend)
            addend = addend.shiftLeft(1)
        }
        return result
    }

    /**
     * Holds the values x/z and y/z, with t = xy/z. Because rem is used, components can be negative
     * until encode reduces them with mod.
     */
    private class Point(val x: BigInteger, val y: BigInteger, val z: BigInteger, val t: BigInteger) {
        fun plus(other: Point): Point {
            // This is one formula for both addition and doubling, and times relies on that.
            val a = (y - x).multiply(other.y - other.x).rem(P)
            val b = (y + x).multiply(other.y + other.x).rem(P)
            val c = t.multiply(TWO_D).multiply(other.t).rem(P)
            val d = z.multiply(TWO).multiply(other.z).rem(P)
            val e = b - a; val f = d - c; val g = d + c; val h = b + a
            return Point(e.multiply(f).rem(P), g.multiply(h).rem(P), f.multiply(g).rem(P), e.multiply(h).rem(P))
        }
        fun negate() = Point(P - x, y, z, P - t)
        /**
         * Works from the top bit down, doubling then adding: 5 (binary 101) goes I → P → 2P → 4P →
         * 5P. A zero scalar returns IDENTITY.
         */
        fun times(scalar: BigInteger): Point {
            var result = IDENTITY
            for (bit in scalar.bitLength() - 1 downTo 0) {
                result = result.plus(result)
                if (scalar.testBit(bit)) result = result.plus(this)
            }
            return result
        }
        fun encode(): ByteArray {
            val zInv = z.modInverse(P)
            val affineX = x.multiply(zInv).rem(P)
            val affineY = y.multiply(zInv).mod(P)
            val result = toLittleEndian(affineY)
            // The top bit of the last byte carries the parity of x.
            if (affineX.mod(P).testBit(0)) result[31] = (result[31].toInt() or 0x80).toByte()
            return result
        }
        companion object {
            fun affine(x: BigInteger, y: BigInteger) = Point(x, y, BigInteger.ONE, x.multiply(y).rem(P))
            fun decode(bytes: ByteArray): Point? {
                // Bit 255 holds the parity of x, and the lower 255 bits hold y.
                val sign = bytes[31].toInt() and 0x80 != 0
                val y = littleEndian(bytes).clearBit(255)
                if (y >= P) return null
                var x = recoverX(y) ?: return null
                if (x.testBit(0) != sign) x = P - x
                return affine(x, y)
            }
            private fun recoverX(y: BigInteger): BigInteger? {
                // Solves x² = (y² − 1)/(D·y² + 1). The power (P+3)/8 gives a candidate root, which
                // is fixed by √−1 if needed; null means y is not on the curve.
                val ySquared = y.multiply(y) - BigInteger.ONE
                val denominator = (D.multiply(y).multiply(y) + BigInteger.ONE).modInverse(P)
                val xSquared = ySquared.multiply(denominator).rem(P)
                var x = xSquared.modPow((P + BigInteger.valueOf(3)).shiftRight(3), P)
                if ((x.multiply(x) - xSquared).mod(P).signum() != 0) x = x.multiply(SQRT_MINUS_ONE).rem(P)
                return if ((x.multiply(x) - xSquared).mod(P).signum() == 0) x else null
            }
        }
    }

    private companion object {
        val TWO = BigInteger.valueOf(2); val P = BigInteger.ONE.shiftLeft(255) - BigInteger.valueOf(19)
        val ORDER = BigInteger.ONE.shiftLeft(252) + BigInteger("27742317777372353535851937790883648493")
        val D = (-BigInteger.valueOf(121665)).multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P)
        val TWO_D = D.shiftLeft(1).mod(P); val SQRT_MINUS_ONE = TWO.modPow((P - BigInteger.ONE).shiftRight(2), P)
        val IDENTITY = Point(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO)
        val BASE = Point.decode(hex("5866666666666666666666666666666666666666666666666666666666666666"))!!
        val POINT_M = Point.decode(hex("5ada7e4bf6ddd9adb6626d32131c6b5c51a1e347a3478f53cfcf441b88eed12e"))!!
        val POINT_N = Point.decode(hex("10e3df0ae37d8e7a99b5fe74b44672103dbddcbd06af680d71329a11693bc778"))!!
        fun hex(text: String) = text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        fun littleEndian(bytes: ByteArray) = BigInteger(1, bytes.reversedArray())
        /**
         * toByteArray may add a leading sign byte; after reversal copyOf(32) drops it, and short
         * values are zero-padded.
         */
        fun toLittleEndian(value: BigInteger) = value.toByteArray().reversedArray().copyOf(32)
        const val POINT_SIZE = 32
    }
}
