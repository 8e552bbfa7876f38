/*
 * Activity that shows its layout, then passes the app context, a fixed storage path and "m3u8" to
 * VideoService.c.
 */
package cn.zentetra.vod

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.AppContext
import jaygoo.library.m3u8downloader.service.VideoService

class TestMergeActivity2 : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_test_merge2)

        // Runs on every onCreate, so a recreated activity repeats the call with identical
        // arguments.
        VideoService.c(
            AppContext.getContext(),
            "/storage/emulated/0/11/aHR0cHM6Ly92b2QyLmtzc3pudXUuY24vMjAyMDA5MjUvTzVQUzZPOVYvaW5kZXgubTN1OA==",
            "m3u8"
        )
    }
}
