/*
 * Scans activity dump text line by line, keeping the id and display of the latest RootTask line,
 * so each later task line belongs to them. It returns the first visible task on the wanted display
 * whose package is not excluded.
 */
package com.beltano.carcast.engine

/**
 * dumpsys activity activities 출력에서 디스플레이별로 보이는 태스크를 찾는다.
 * RootTask 줄이 뒤따르는 태스크 줄의 디스플레이를 정한다.
 */
object TaskList {
	data class Task(val rootTaskId: Int, val packageName: String)

	private val ROOT = Regex("RootTask id=(\\d+) .*displayId=(\\d+)")
	private val TASK = Regex("taskId=\\d+: ([\\w.]+)/\\S+ .*visible=(true|false)")

	/**
	 * @return [displayId]에서 보이는 첫 태스크 중 [excluded]에 없는 것, 없으면 null.
	 */
	fun visibleTask(listing: String, displayId: Int, excluded: Set<String>): Task? {
		var rootTaskId = -1
		var rootDisplay = -1
		for (line in listing.lineSequence()) {
			ROOT.find(line)?.let {
				rootTaskId = it.groupValues[1].toInt()
				rootDisplay = it.groupValues[2].toInt()
			}
			val task = TASK.find(line) ?: continue
			if (task.groupValues[2] != "true") continue
			val packageName = task.groupValues[1]
			// Task lines that come before any RootTask line keep display -1, so they never match.
			if (rootDisplay == displayId && packageName !in excluded) {
				return Task(rootTaskId, packageName)
			}
		}
		return null
	}
}
