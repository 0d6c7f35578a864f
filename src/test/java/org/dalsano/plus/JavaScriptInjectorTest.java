/*
 * Checks the JavaScript that each JavaScriptInjector method passes to a WebView by running it in a
 * real browser page and reading back styles and event results. Every test follows the same order:
 * open() builds a fresh page with helper functions, inject() runs the script the method produced,
 * and run() asserts on values returned from the page. All tests share one static ChromeDriver,
 * started once before the class and quit after it. Each open() reloads a blank page, so styles,
 * listeners and globals left by one test do not reach the next.
 */
package org.dalsano.plus;

import static org.junit.Assert.assertEquals;

import android.webkit.WebView;
import java.io.File;
import java.util.List;
import java.util.function.Consumer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Robolectric's WebView runs no JavaScript, so each test takes the script that a method handed to
 * evaluateJavascript and runs it in headless Chromium, the engine of Android's WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class JavaScriptInjectorTest {

    /**
     * Shared by every test in the class; it is null until startChromium runs, so run() must not be
     * called from a static initializer.
     */
    private static ChromeDriver driver;

    @BeforeClass
    public static void startChromium() {
        ChromeOptions options = new ChromeOptions();
        // The browser and driver paths are fixed, so the tests fail at class setup on a machine
        // that lacks these files.
        options.setBinary("/usr/bin/chromium");
        options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
                "--disable-component-update", "--disable-sync", "--no-first-run");
        driver = new ChromeDriver(new ChromeDriverService.Builder()
                .usingDriverExecutable(new File("/usr/bin/chromedriver")).build(), options);
    }

    @AfterClass
    public static void stopChromium() {
        driver.quit();
    }

    /**
     * Selenium turns returned JavaScript arrays into Lists, whole numbers into Long and booleans
     * into Boolean, which is why the assertions compare against List.of(...), 0L and plain true or
     * false.
     */
    private static Object run(String script, Object... args) {
        return driver.executeScript(script, args);
    }

    /**
     * Opens a page with the given body. In it, cancelled(type, element) and touch(type, element,
     * touches) dispatch an event and return whether a listener cancelled it.
     */
    private static void open(String body) {
        // Reloading about:blank drops the previous page's DOM, inline styles, listeners and window
        // globals before the new body is set.
        driver.get("about:blank");
        // The body is passed as arguments[0] rather than joined into the script text, so its
        // quotes need no escaping. Both helpers return true when a listener called preventDefault,
        // because dispatchEvent returns false for a cancelled event.
        run("document.body.innerHTML = arguments[0];" +
                "window.cancelled = function(type, el) {" +
                "    return !el.dispatchEvent(new Event(type, { bubbles: true, cancelable: true }));" +
                "};" +
                "window.touch = function(type, el, count) {" +
                "    var touches = [];" +
                "    for (var i = 0; i < count; i++) touches.push(new Touch({ identifier: i, target: el }));" +
                "    return !el.dispatchEvent(new TouchEvent(type, { touches: touches, bubbles: true, cancelable: true }));" +
                "};", body);
    }

    /** Calls one method of the injector on a WebView and runs the script it handed on in the page. */
    private static void inject(Consumer<WebView> method) {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        method.accept(webView);
        // Only the most recently evaluated script is run, so a method that calls
        // evaluateJavascript more than once would have only its last script tested here.
        run(Shadows.shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void disablePullToRefreshLocksThePageAndCancelsOnlyAMoveAtTheTop() {
        open("<p>page</p>");
        inject(JavaScriptInjector::disablePullToRefresh);

        // The first three values are read from body and the last three from html, so both elements
        // must carry all three inline styles.
        assertEquals(List.of("none", "manipulation", "hidden", "none", "manipulation", "hidden"), run(
                "var b = document.body.style, h = document.documentElement.style;" +
                "return [b.overscrollBehavior, b.touchAction, b.overflow, h.overscrollBehavior, h.touchAction, h.overflow];"));
        // At the top of the page a one-finger touchstart stays uncancelled (false) and the
        // following touchmove is cancelled (true).
        assertEquals(List.of(false, true), run(
                "return [touch('touchstart', document.body, 1), touch('touchmove', document.body, 1)];"));
    }

    @Test
    public void disablePullToRefreshLeavesScrolledOrEmptyTouchesAndSetsNothingWithoutBody() {
        open("<div style='height: 3000px'></div>");
        run("window.scrollTo(0, 500);");
        inject(JavaScriptInjector::disablePullToRefresh);
        // With the page scrolled to 500 px, a one-finger move is left alone.
        assertEquals(false, run("return touch('touchmove', document.body, 1);"));
        run("window.scrollTo(0, 0);");
        // Back at scrollY 0, a move with zero touches is still not cancelled, so the injected
        // script needs at least one touch before it cancels.
        assertEquals(List.of(0L, false), run("return [window.scrollY, touch('touchmove', document.body, 0)];"));

        open("");
        // With body removed, the injected script must still run without throwing; html then keeps
        // empty inline styles and touches on it stay uncancelled.
        run("document.documentElement.removeChild(document.body);");
        inject(JavaScriptInjector::disablePullToRefresh);
        assertEquals(List.of("", "", false), run("var h = document.documentElement;" +
                "return [h.style.overscrollBehavior, h.style.overflow, touch('touchstart', h, 1)];"));
    }

    @Test
    public void hideVideoPlayerMenusHidesTheMenusOfEachPlayer() throws InterruptedException {
        open("<div class='dplayer'><video></video><div class='dplayer-menu' data-menu></div>" +
                "<div class='dplayer-setting-box' data-menu></div></div>" +
                "<div class='video-js'><div class='vjs-menu' data-menu></div></div>" +
                "<div class='plyr__menu' data-menu></div><div class='right-click-menu' data-menu></div>" +
                "<div class='option-menu' data-menu></div><p id='text'>text</p>");
        inject(JavaScriptInjector::hideVideoPlayerMenus);

        // The six tagged menus read display none while the plain paragraph keeps block, and the
        // video's user-select is none.
        assertEquals(List.of("none", "none", "none", "none", "none", "none", "block", "none"), run(
                "var shown = Array.from(document.querySelectorAll('[data-menu], #text'))" +
                "    .map(function(el) { return getComputedStyle(el).display; });" +
                "return shown.concat(getComputedStyle(document.querySelector('video')).userSelect);"));
        // Inline styles are checked only after a 150 ms wait, which allows them to be applied some
        // time after injection.
        Thread.sleep(150);
        assertEquals(List.of("none", "hidden", "0", "none"), run(
                "var s = document.querySelector('.dplayer-menu').style;" +
                "return [s.display, s.visibility, s.opacity, s.pointerEvents];"));
    }

    @Test
    public void hideVideoPlayerMenusHidesAMenuAddedLater() throws InterruptedException {
        open("<p>page</p>");
        inject(JavaScriptInjector::hideVideoPlayerMenus);
        // The menu is added after injection, so only a script that keeps watching the DOM can hide
        // it during the wait.
        run("var menu = document.createElement('div'); menu.className = 'player-menu'; document.body.appendChild(menu);");
        Thread.sleep(150);
        assertEquals("none", run("return document.querySelector('.player-menu').style.display;"));
    }

    @Test
    public void optimizeFullscreenExperienceSetsUpEachVideoAndBlocksContextMenus() {
        open("<video></video><div class='dplayer'><video></video></div><p id='text'>text</p>");
        inject(JavaScriptInjector::optimizeFullscreenExperience);

        // Both videos, inside or outside a player, get controls, no playsinline attributes, and
        // cancelled contextmenu, selectstart and dragstart.
        assertEquals(List.of(List.of(true, false, false, true, true, true), List.of(true, false, false, true, true, true)), run(
                "return Array.from(document.querySelectorAll('video')).map(function(v) {" +
                "    return [v.controls, v.hasAttribute('playsinline'), v.hasAttribute('webkit-playsinline')," +
                "        cancelled('contextmenu', v), cancelled('selectstart', v), cancelled('dragstart', v)];" +
                "});"));
        // Context menus are cancelled on ordinary text as well, so that blocking is not limited to
        // videos.
        assertEquals(true, run("return cancelled('contextmenu', document.getElementById('text'));"));
    }

    @Test
    public void optimizeFullscreenExperienceHandlesLaterVideosAndLongTouchesOnly() throws InterruptedException {
        open("<div class='dplayer'><span id='inside'>player</span></div>");
        inject(JavaScriptInjector::optimizeFullscreenExperience);

        run("document.body.appendChild(document.createElement('video'));" +
                "var box = document.createElement('div'); box.innerHTML = '<video></video>'; document.body.appendChild(box);");
        // Both the directly appended video and the one nested in a new div are covered, and no
        // wait comes before this check.
        assertEquals(List.of(List.of(true, true), List.of(true, true)), run(
                "return Array.from(document.querySelectorAll('video')).map(function(v) {" +
                "    return [cancelled('selectstart', v), cancelled('dragstart', v)];" +
                "});"));

        run("touch('touchstart', document.getElementById('inside'), 1);");
        // A touch held 600 ms inside a player ends with its touchend cancelled, while a touchend
        // that follows its touchstart at once is not.
        Thread.sleep(600);
        assertEquals(true, run("return touch('touchend', document.getElementById('inside'), 1);"));
        assertEquals(false, run("var el = document.getElementById('inside');" +
                "touch('touchstart', el, 1); return touch('touchend', el, 1);"));
    }
}
