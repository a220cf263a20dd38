/*
 * Checks the update path from the main screen. On resume the app compares its version with the
 * server's and offers the update in a dialog. Accepting downloads the archive to
 * files/MILab/temp.apk, and the installer is started only when the archive's package and
 * signatures match the installed app's. setUp makes the installed version 0 so the server's is
 * newer, and archiveSignedWith sets what the package manager reports for the downloaded file.
 */
package net.syvitor.milab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** App update: the offer, the download and the package-and-signature check. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The download target; archiveSignedWith registers the archive info for this same path.
     */
    private final File apk = new File(app.getFilesDir(), "MILab/temp.apk");

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
        StandIn.await();
        // the host's part: the installed MILab is older than the server's and has a signature
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Version 0 is below any positive server version, so the offer always appears.
        installed.versionCode = 0;
        installed.signatures = new Signature[]{new Signature("0a0b0c")};
    }

    /** The host's part: what Android reads from the downloaded archive. */
    private void archiveSignedWith(String signature) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{new Signature(signature)};
        // The info is registered by path, so it applies to whatever file the download later writes
        // there.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
    }

    private void acceptTheOffer() throws Exception {
        StandIn.startMain();   // checks for an update on resume
        StandIn.idleUntil(() -> StandIn.dialogText().contains("New version found"));
        // dialog_action is the accept button of the offer dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_action).performClick();
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedCheckedAndInstalled() throws Exception {
        archiveSignedWith("0a0b0c");
        acceptTheOffer();
        StandIn.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        assertEquals("content://net.syvitor.milab.provider/milab/temp.apk", installer.getData().toString());
        assertTrue(apk.exists());
        // The flag stays set after the accepted update.
        assertTrue(StatusVariable.checkUpdate);
    }

    @Test
    public void anApkWithOtherSignaturesIsDeletedAndNotInstalled() throws Exception {
        archiveSignedWith("ffee");
        acceptTheOffer();
        // The parent folder appearing marks the start of the download; then two seconds of
        // sleeping and idling give the check time to reject the archive.
        StandIn.idleUntil(() -> apk.getParentFile().exists());   // the download has begun
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(app).getNextStartedActivity());
        // The archive with the other signature is deleted, not left behind.
        assertFalse(apk.exists());
    }
}
