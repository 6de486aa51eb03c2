/*
 * Converts browser touch events, keyed by browser ids, into MotionEvent-style updates that use
 * Android pointer ids. Held fingers live in one map. Each update carries every held pointer sorted
 * by Android id, and actionIndex marks the pointer the action concerns. A down for a finger
 * already held, an event for an unknown finger, an eleventh finger or a cancel with nothing held
 * gives null.
 */
package com.beltano.carcast.engine

/**
 * 브라우저 터치를 안드로이드 MotionEvent 포인터로 옮긴다 — 브라우저 id마다 비어 있는
 * 가장 낮은 포인터 id를 붙인다.
 */
class PointerTracker {
	/** 아직 눌려 있는 손가락들. 키가 브라우저 id다. */
	private val active = LinkedHashMap<Int, Pointer>()

	/**
	 * 와이어 종류 ("d" / "m" / "u" / "c") 하나를 재생할 MotionEvent spec으로 바꾼다.
	 * 재생할 게 없으면 null.
	 */
	fun apply(kind: Char, browserId: Int, x: Float, y: Float): Update? = when (kind) {
		'd' -> down(browserId, x, y)
		'm' -> move(browserId, x, y)
		'u' -> up(browserId, x, y)
		'c' -> cancel()
		else -> null
	}

	/** 새 손가락에 비어 있는 가장 낮은 id를 준다. 이미 눌려 있거나 가득 차면 null. */
	private fun down(browserId: Int, x: Float, y: Float): Update? {
		if (browserId in active || active.size >= MAX_POINTERS) return null
		val taken = active.values.mapTo(HashSet()) { it.id }
		// Example: with ids 0 and 2 held, taken is {0, 2} and the new finger gets 1. first cannot
		// fail here, because the check above keeps fewer than MAX_POINTERS fingers held.
		val id = (0 until MAX_POINTERS).first { it !in taken }
		active[browserId] = Pointer(id, x, y)
		val pointers = sorted()
		return if (pointers.size == 1) Update(ACTION_DOWN, 0, pointers)
		else Update(ACTION_POINTER_DOWN, pointers.indexOfFirst { it.id == id }, pointers)
	}

	/** move마다 눌린 포인터 전부를 싣는다. */
	private fun move(browserId: Int, x: Float, y: Float): Update? {
		if (browserId !in active) return null
		active[browserId] = Pointer(active.getValue(browserId).id, x, y)
		return Update(ACTION_MOVE, 0, sorted())
	}

	/** 떼는 손가락까지 포함한 목록을 싣고, 그 뒤에 지운다. */
	private fun up(browserId: Int, x: Float, y: Float): Update? {
		if (browserId !in active) return null
		val id = active.getValue(browserId).id
		active[browserId] = Pointer(id, x, y)
		// The list is taken before removal so the lifting finger is still included. For example,
		// lifting id 1 while 0, 1 and 2 are held gives ACTION_POINTER_UP with actionIndex 1.
		val lifting = sorted()
		active.remove(browserId)
		return if (lifting.size == 1) Update(ACTION_UP, 0, lifting)
		else Update(ACTION_POINTER_UP, lifting.indexOfFirst { it.id == id }, lifting)
	}

	/** 모든 손가락을 한 번에 취소한다. */
	private fun cancel(): Update? {
		if (active.isEmpty()) return null
		val pointers = sorted()
		active.clear()
		return Update(ACTION_CANCEL, 0, pointers)
	}

	private fun sorted(): List<Pointer> = active.values.sortedBy { it.id }

	/** [id] = 안드로이드 포인터 id. */
	data class Pointer(val id: Int, val x: Float, val y: Float)
	data class Update(val action: Int, val actionIndex: Int, val pointers: List<Pointer>)

	companion object {
		const val ACTION_DOWN = 0
		const val ACTION_UP = 1
		const val ACTION_MOVE = 2
		const val ACTION_CANCEL = 3
		/**
		 * These values equal android.view.MotionEvent's action constants of the same names.
		 */
		const val ACTION_POINTER_DOWN = 5
		const val ACTION_POINTER_UP = 6

		/** 동시에 추적하는 손가락 수의 상한. */
		const val MAX_POINTERS = 10
	}
}
