package com.tallarex.ssknife.heartbeat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.tallarex.ssknife.StandIn;
import com.tallarex.ssknife.ad.view.ProtocolWebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TallarexAboutTest {

    @Test // job 4 + ProtocolWebviewActivity's titles: each link's page is titled for its URL
    public void showsVersionAndLinksOpenProtocolPagesUnderTheirTitles() {
        TallarexAbout about = Robolectric.buildActivity(TallarexAbout.class).setup().get();
        assertEquals("V1.0", ((TextView) about.findViewById(R.id.appversion)).getText().toString());
        int[] links = {R.id.text_service, R.id.text_privacy, R.id.text_notice};
        String[] titles = {"用户协议", "隐私政策", "意见反馈"};
        for (int i = 0; i < links.length; i++) {
            about.findViewById(links[i]).performClick();
            Activity page = Robolectric.buildActivity(ProtocolWebviewActivity.class,
                    shadowOf(about).getNextStartedActivity()).setup().get();
            assertEquals(titles[i], ((TextView) page.findViewById(R.id.txt_title)).getText().toString());
            page.findViewById(R.id.ic_back).performClick();
            assertTrue(page.isFinishing());
        }
        about.findViewById(R.id.abouthome).performClick();
        assertTrue(about.isFinishing());
    }

    @Test // job 4: the update button starts a manual check against the update server
    public void updateButtonStartsAManualCheck() throws Exception {
        StandInServer server = StandIn.server();
        int before = server.requests().size();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TallarexAbout about = Robolectric.buildActivity(TallarexAbout.class).setup().get();
        Button update = about.findViewById(R.id.aboutupdate);
        update.performClick();
        assertEquals(about.getString(R.string.updating), update.getText().toString());
        assertEquals(UpdateDownloadService.class.getName(),
                shadowOf(about).getNextStartedService().getComponent().getClassName());
        boolean asked = false;
        for (int i = 0; i < 500 && !asked; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            List<String> got = server.requests();
            asked = got.subList(before, got.size()).stream()
                    .anyMatch(r -> r.contains("/api_update/index?package=com.tallarex.ssknife.heartbeat&version=1"));
        }
        assertTrue(asked);
    }
}
