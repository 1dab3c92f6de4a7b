/*
 * Checks that MetadataSessionConfig reads the manifest's application meta-data. With no meta-data
 * its values are null. After meta-data is put on the package's info, a new instance reads the flag
 * and the timeout, and it still gives null for the sampling rate it was not given.
 */
package sessionconfig

import android.app.Application
import android.os.Bundle
import kotlin.time.Duration.Companion.minutes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPackageManager
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MetadataSessionConfigTest {

    @Test
    fun readsTheManifestMetaDataAndAnswersNullWhenAbsent() {
        val context = RuntimeEnvironment.getApplication()
        assertNull(MetadataSessionConfig(context).sessionsEnabled)

        val metaData = Bundle()
        metaData.putBoolean("firebase_sessions_enabled", false)
        metaData.putInt("firebase_sessions_sessions_restart_timeout", 1800)
        // The meta-data goes onto Robolectric's own package info, so only configs built afterwards
        // see it.
        Shadow.extract<ShadowPackageManager>(context.packageManager).getInternalMutablePackageInfo(context.packageName)
            .applicationInfo!!.metaData = metaData
        val config = MetadataSessionConfig(context)

        assertEquals(false, config.sessionsEnabled)
        // The meta-data value 1800 read as seconds is 30 minutes.
        assertEquals(30.minutes, config.restartTimeout)
        assertNull(config.samplingRate)
    }
}
