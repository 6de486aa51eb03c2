/*
 * Lists the apps that can be launched from the home screen, assigns some of them a car group and
 * renders their icons. toJson builds the catalog from launchable() and tags each package through
 * carGroup, which first checks the KNOWN table and then the category the system declares for the
 * app. systemPackages and component answer per-package lookups on their own. iconPng draws an icon
 * into a fixed-size PNG. Every method queries the PackageManager afresh on each call, so results
 * follow whatever apps are installed at that moment.
 */
package com.beltano.carcast.engine

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream

/**
 * 런처 가능한 앱 카탈로그. 자기 자신을 뺀 런처 앱 목록과 차량 그룹 분류, 아이콘을 제공한다.
 */
class AppCatalog(private val context: Context) {

    private val packages: PackageManager = context.packageManager

    /**
     * Returns one entry per MAIN/LAUNCHER activity, not per package, so an app with two launcher
     * activities appears twice here; only this app's own package is filtered out.
     */
    private fun launchable() = packages.queryIntentActivities(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0
    ).filter { it.activityInfo.packageName != context.packageName }

    /**
     * 카탈로그 JSON — `[{p, n, g}]` (p 패키지 · n 라벨 · g 차량 그룹).
     * 패키지 중복은 첫 항목만 남기고 라벨 순으로 정렬한다. 그룹은 KNOWN 사전 우선, 미상 앱은
     * 시스템이 선언한 앱 카테고리로 정하며, 그래도 모르면 g 없이 싣는다.
     */
    fun toJson(): String {
        // HashSet.add returns false for a package already seen, so the filter keeps only the first
        // activity of each package, and that activity's label is the one shown.
        val seen = HashSet<String>()
        // The sort is by plain String comparison, which is case-sensitive by code point: a label
        // "Zoom" sorts before "alarm" because 'Z' (90) is less than 'a' (97).
        return launchable()
            .map { it.activityInfo.packageName to it.loadLabel(packages).toString() }
            .filter { seen.add(it.first) }
            .sortedBy { it.second }
            .map { (pkg, label) ->
                JSONObject().put("p", pkg).put("n", label).apply {
                    // When carGroup returns null the "g" key is left out entirely rather than
                    // written as null, so readers must treat a missing g as ungrouped.
                    carGroup(pkg)?.let { put("g", it) }
                }
            }
            .let { JSONArray(it).toString() }
    }

    /** 차량 그룹 — 사전 분류 우선, 모르면 시스템이 선언한 앱 카테고리로 정한다. */
    private fun carGroup(pkg: String): String? {
        // A table entry wins even when the system category would say otherwise, and ETC can only
        // come from this table.
        KNOWN[pkg]?.let { return it }
        // getApplicationInfo throws if the package has been removed since the query; runCatching
        // turns that into null, and that null, like an undefined or unmapped category, falls to
        // the else branch.
        return when (runCatching { packages.getApplicationInfo(pkg, 0).category }.getOrNull()) {
            ApplicationInfo.CATEGORY_MAPS -> NAV
            ApplicationInfo.CATEGORY_AUDIO -> MUSIC
            ApplicationInfo.CATEGORY_VIDEO -> VIDEO
            else -> null
        }
    }

    /** 홈 런처·자기 자신·SystemUI 패키지 집합. */
    fun systemPackages(): Set<String> =
        (packages.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0
        ).map { it.activityInfo.packageName } + context.packageName + "com.android.systemui").toSet()

    /** 런치 intent의 컴포넌트. 런치 intent가 없으면 null. */
    fun component(packageName: String): ComponentName? =
        packages.getLaunchIntentForPackage(packageName)?.component

    /** 앱 아이콘을 ICON_SIZE 정사각 PNG로 그린 바이트. 아이콘을 못 얻으면 null. */
    fun iconPng(packageName: String): ByteArray? {
        // Failure to load the icon, for example for an unknown package, is turned into a null
        // return instead of an exception.
        val drawable = runCatching { packages.getApplicationIcon(packageName) }.getOrNull()
            ?: return null
        val bitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888)
        // The bounds fill the whole square, so a non-square drawable is stretched to 96×96 rather
        // than letterboxed.
        drawable.setBounds(0, 0, ICON_SIZE, ICON_SIZE)
        drawable.draw(Canvas(bitmap))
        return ByteArrayOutputStream().use {
            // PNG is lossless, so the quality value 100 has no effect. The bitmap is recycled only
            // after compress has written its bytes into the stream.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            bitmap.recycle()
            it.toByteArray()
        }
    }

    private companion object {
        /**
         * Width and height in pixels of every icon bitmap iconPng produces.
         */
        const val ICON_SIZE = 96

        /** 차량 그룹 분류 값. */
        const val NAV = "nav"
        const val MUSIC = "music"
        const val VIDEO = "video"
        const val ETC = "etc"

        /**
         * 주요 앱 사전 — 그룹 분류의 1차 근거.
         */
        val KNOWN: Map<String, String> = mapOf(
            // 나비게이션
            "com.skt.tmap.ku" to NAV,
            "com.nhn.android.nmap" to NAV,
            "com.locnall.KimGiSa" to NAV,
            "net.daum.android.map" to NAV,
            "com.google.android.apps.maps" to NAV,
            "com.waze" to NAV,
            // 음악·오디오
            "com.google.android.apps.youtube.music" to MUSIC,
            "com.spotify.music" to MUSIC,
            "com.iloen.melon" to MUSIC,
            "com.ktmusic.geniemusic" to MUSIC,
            "skplanet.musicmate" to MUSIC,                 // FLO
            "com.naver.vibe" to MUSIC,
            "com.apple.android.music" to MUSIC,
            "com.sec.android.app.music" to MUSIC,         // 삼성 뮤직
            "com.google.android.apps.podcasts" to MUSIC,
            "com.podbbang.android" to MUSIC,
            // 영상
            "com.google.android.youtube" to VIDEO,
            "com.netflix.mediaclient" to VIDEO,
            "com.disney.disneyplus" to VIDEO,
            "net.cj.cjhv.gs.tving" to VIDEO,
            "kr.co.captv.pooqV2" to VIDEO,
            "com.coupang.mobile.play" to VIDEO,
            "com.frograms.wplay" to VIDEO,
            "tv.twitch.android.app" to VIDEO,
            // 기타(브라우저 등)
            "com.android.chrome" to ETC,
            "com.sec.android.app.sbrowser" to ETC,
        )
    }
}
