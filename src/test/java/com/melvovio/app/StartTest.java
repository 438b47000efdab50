package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.utils.Navigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    public static class TextFragment extends BaseFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView text = new TextView(getContext());
            text.setText(getArguments().getString("text"));
            return text;
        }
    }

    @Test
    public void launcherStartsWithItsToolbar() {
        BaseLauncher launcher = Robolectric.buildActivity(BaseLauncher.class).setup().get();
        assertNotNull(launcher.getSupportActionBar());
        assertNotNull(launcher.findViewById(R.id.container));
    }

    @Test
    public void navigatorOpensFragmentInBaseActivity() {
        FragmentActivity from = Robolectric.buildActivity(BaseLauncher.class).setup().get();
        Intent i = new Intent();
        i.putExtra("text", "hello");
        Navigator.open(from, i, TextFragment.class, "Title");

        Intent started = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), started.getComponent().getClassName());
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class, started).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Title", host.getSupportActionBar().getTitle());
        Fragment shown = host.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof TextFragment);
        assertEquals("hello", ((TextView) shown.getView()).getText().toString());
    }
}
