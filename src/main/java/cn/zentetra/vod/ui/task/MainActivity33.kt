package cn.zentetra.vod.ui.task

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import cn.zentetra.vod.R

/**
 * Displays the activity_main33 layout and adds no behavior beyond the base activity.
 */
class MainActivity33: AppCompatActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main33)
    }
    
}
