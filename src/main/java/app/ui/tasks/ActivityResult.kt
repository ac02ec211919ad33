package app.ui.tasks

import android.content.Intent

/**
 * One activity result as received by [NetworkAlertActivity.onActivityResult], published through
 * KurogoApplication.activityResults.
 */
data class ActivityResult(val requestCode: Int, val resultCode: Int, val data: Intent?)
