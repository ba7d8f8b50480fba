/*
 * Plays the virtual-space host in a Robolectric run. startHost points XposedCompat at the
 * application, registers the module package, the CHANNEL meta-data and the config provider, and
 * builds the card database. It then loads the module class named in xposed_init and calls its
 * handleLoadPackage. Last, RxCore.start fires the float-button listener, so the module must have
 * registered one through RxApi by then. run opens the game screen and prints the button the module
 * put there and the channel it read, and main runs that test outside a test runner.
 */
package org.torbenix.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elbetec.module.masterduel.MdCtl;
import com.elbetec.module.masterduel.ui.MdFloatButton;
import com.velvidex.elbetec.core.HostConfigProvider;
import com.velvidex.elbetec.core.RxCore;
import com.velvidex.elbetec.utils.hook.jni.NativeEngine;
import com.velvidex.rayhook.xposedcompat.XposedCompat;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import jp.konami.masterduel.GameActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.torbenix.game.util.CardCheckerDb;

// 示例：扮演宿主，加载模块并打开游戏界面，打印界面上的悬浮按钮与渠道
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** The host's part: stand-ins set up, the module loaded as Xposed finds it, onStart fired. */
    public static void startHost(String channel) throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        // RxApi.getHostContext returns this field, so the module sees the Robolectric application
        // as its host context.
        XposedCompat.context = app;
        PackageInfo modulePackage = new PackageInfo();
        modulePackage.packageName = "com.elbetec.module.masterduel";
        // Registers a package under the module's name, so the package manager can find the module
        // when asked for it.
        shadowOf(app.getPackageManager()).installPackage(modulePackage);
        Bundle metaData = new Bundle();
        metaData.putString("CHANNEL", channel);
        // The meta-data goes on the host app's own package; JobsTest passes "md@store" here and
        // expects MdCtl.getChannel to return "md".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        // Registers the provider under the authority that RxApi.getHostAppProvider builds its
        // content URI from, so the module's config reads reach the host_config SharedPreferences.
        Robolectric.setupContentProvider(HostConfigProvider.class, HostConfigProvider.AUTHORITY);
        // JobsTest and RulesTest run startHost once per test in the same process, so the engine
        // and the card database are set up again on each call.
        NativeEngine.reset();
        CardCheckerDb.create();

        // The class name is read from xposed_init, the file Xposed reads it from, and trim drops
        // the trailing newline; the path is relative, so the run must start in the project root.
        String moduleClass = new String(Files.readAllBytes(Paths.get("src/main/assets/xposed_init")),
                StandardCharsets.UTF_8).trim();
        // newInstance needs a public no-argument constructor, and the cast throws
        // ClassCastException if the named class does not implement IXposedHookLoadPackage.
        IXposedHookLoadPackage module = (IXposedHookLoadPackage) Class.forName(moduleClass).newInstance();
        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
        // Only classLoader is filled in; this loader is the test classpath, which also holds the
        // game classes such as GameActivity.
        param.classLoader = HostExample.class.getClassLoader();
        module.handleLoadPackage(param);
        RxCore.start();
    }

    @Test
    public void run() throws Throwable {
        startHost("torbenix@store");
        // setup takes the activity through create, start and resume, so the module's onStart and
        // onResume hooks both run before the screen is read.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        ViewGroup screen = (ViewGroup) game.getWindow().getDecorView();
        // findViewWithTag gives null when the module added no button; the output then shows "无".
        TextView button = screen.findViewWithTag(MdFloatButton.BUTTON_TAG);
        System.out.println("游戏界面上的悬浮按钮: " + (button == null ? "无" : button.getText()));
        System.out.println("渠道: " + MdCtl.getChannel());
    }

    public static void main(String[] args) {
        // Set before JUnitCore starts, so Robolectric does not use its preinstrumented Android
        // jars in a run started from main.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(HostExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit code is 0 only when every test passed, and 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
