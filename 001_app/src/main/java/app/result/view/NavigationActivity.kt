package app.result.view

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.fenlenor.android.fragment.FragmentNavigation

/**
 * An activity whose content is one fragment container, navigated by [navigation]. On first
 * creation the launching intent goes to [handleIntent]; an intent it cannot handle closes the
 * activity. Back goes to the navigation first.
 */
abstract class NavigationActivity : AppCompatActivity() {
    /** The id of the fragment container; set it before super.onCreate. */
    var containerId: Int = android.R.id.content

    lateinit var navigation: FragmentNavigation
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The container takes containerId here, so the id has to be set before super.onCreate
        // reaches this line.
        setContentView(FrameLayout(this).apply { id = containerId })
        navigation = FragmentNavigation(supportFragmentManager, containerId)
        // Runs only on first creation, because a recreated activity gets its fragments back from
        // the fragment manager.
        if (savedInstanceState == null && !handleIntent(intent)) {
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The result is ignored here: the activity stays open even if the intent opened nothing.
        handleIntent(intent)
    }

    /** Opens what the intent asks for; false when there is nothing to open. */
    abstract fun handleIntent(intent: Intent): Boolean

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back leaves the activity only when the navigation has nothing left to pop.
        if (!navigation.handleBack()) {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }
}
