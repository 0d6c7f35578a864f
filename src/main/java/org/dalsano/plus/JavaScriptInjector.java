/*
 * Shapes how web pages in an Android WebView behave for video viewing by building JavaScript
 * snippets and running them in the page that is currently loaded. Each static method stands alone:
 * it assembles one self-invoking script from string pieces and passes it to evaluateJavascript
 * without a result callback. Nothing is shared on the Java side, so the methods can be called in
 * any order. One script stops pull-to-refresh and page scrolling, one hides player menus with an
 * injected stylesheet and a 100 ms polling loop, and one opens fullscreen and blocks context
 * menus, long presses and drags on video elements, including ones added later. Each script wraps
 * its work in try/catch and only logs failures to the browser console.
 */
package org.dalsano.plus;

import android.webkit.WebView;

/**
 * Holds only static methods and no fields, so callers never need an instance and nothing carries
 * over between calls except what the scripts leave in the page.
 */
public class JavaScriptInjector {

    /**
     * Uses three layers: overscroll-behavior none on both html and body to stop overscroll
     * effects, touch-action manipulation to keep panning and pinch zoom while dropping double-tap
     * zoom, and overflow hidden so the page itself no longer scrolls. The touch listeners are
     * attached to document, so a touchmove cancelled there also stops scrolling inside nested
     * scroll areas while the page sits at scrollY 0. If document.body is still null when this
     * runs, the first style assignment throws and the outer catch logs it, so nothing after it is
     * applied.
     */
    public static void disablePullToRefresh(WebView webView) {
            // The pieces are joined with no line breaks, so every JavaScript // comment must end
            // in \n or it would swallow the rest of the script. The leading "javascript:" is read
            // as a statement label, so the function still runs. The listeners use passive: false
            // because preventDefault inside a passive touch listener is ignored. They cancel only
            // a touchmove, and only while window.scrollY is 0, for example a swipe down that starts
            // at the very top; a touchstart passes, so taps still click.
            String js = "javascript:(function() {" +
                    "    try {" +
                    "        console.log('禁用下拉刷新功能...');" +
                    "        " +
                    "        // 禁用触摸滚动和下拉刷新\n" +
                    "        document.body.style.overscrollBehavior = 'none';" +
                    "        document.body.style.touchAction = 'manipulation';" +
                    "        document.documentElement.style.overscrollBehavior = 'none';" +
                    "        document.documentElement.style.touchAction = 'manipulation';" +
                    "        " +
                    "        // 阻止默认的触摸事件\n" +
                    "        var preventPullToRefresh = function(e) {" +
                    "            try {" +
                    "                if (e.type === 'touchmove' && window.scrollY === 0 && e.touches && e.touches.length > 0) {" +
                    "                    e.preventDefault();" +
                    "                }" +
                    "            } catch(err) {" +
                    "                console.log('preventPullToRefresh error:', err);" +
                    "            }" +
                    "        };" +
                    "        " +
                    "        try {" +
                    "            document.addEventListener('touchstart', preventPullToRefresh, { passive: false });" +
                    "            document.addEventListener('touchmove', preventPullToRefresh, { passive: false });" +
                    "        } catch(err) {" +
                    "            console.log('addEventListener error:', err);" +
                    "        }" +
                    "        " +
                    "        // 禁用页面滚动（全屏视频模式）\n" +
                    "        document.body.style.overflow = 'hidden';" +
                    "        document.documentElement.style.overflow = 'hidden';" +
                    "        " +
                    "        console.log('下拉刷新功能已禁用');" +
                    "    } catch(e) {" +
                    "        console.error('禁用下拉刷新失败: ', e);" +
                    "    }" +
                    "})()";

            // The script acts on the document loaded at call time, so its styles and listeners are
            // gone after navigation and the call must be made again for the new page. WebView
            // methods such as this one must be called on the UI thread. The null callback means
            // the script's return value is discarded.
            webView.evaluateJavascript(js, null);
        }

    /**
     * 隐藏视频播放器菜单
     */
    public static void hideVideoPlayerMenus(WebView webView) {
        // Appends a new style element to document.head and starts an interval that never stops.
        // Calling this twice therefore adds a second stylesheet and a second 100 ms loop. The CSS
        // sits inside a single-quoted JavaScript string, so the attribute selectors use double
        // quotes, escaped for Java, and a single quote anywhere in the CSS would end the string
        // early. Because the pieces are joined without newlines, the whole rule set becomes one
        // line, which CSS accepts, and the slash-star notes stay valid CSS comments. The substring
        // selectors are broad. For example, class="video-menu" matches
        // [class*="menu"][class*="video"], and class="main-menu settings" matches the setting/menu
        // rule.
        String js = "javascript:(function() {" +
                    "    try {" +
                    "        console.log('隐藏视频播放器菜单...');" +
                    "        " +
                    "        // 添加CSS样式隐藏各种播放器菜单\n" +
                    "        var style = document.createElement('style');" +
                    "        style.innerHTML = '" +
                    "            /* 隐藏DPlayer菜单 */" +
                    "            .dplayer-menu, .dplayer-contextmenu, .dplayer-setting-box { display: none !important; }" +
                    "            /* 隐藏Video.js菜单 */" +
                    "            .video-js .vjs-menu, .vjs-contextmenu-ui-menu { display: none !important; }" +
                    "            /* 隐藏Plyr菜单 */" +
                    "            .plyr__menu, .plyr__menu__container { display: none !important; }" +
                    "            /* 隐藏通用上下文菜单 */" +
                    "            .context-menu, .contextmenu, .right-click-menu { display: none !important; }" +
                    "            [class*=\"context\"][class*=\"menu\"] { display: none !important; }" +
                    "            [class*=\"right-click\"] { display: none !important; }" +
                    "            /* 隐藏播放器设置菜单 */" +
                    "            [class*=\"setting\"][class*=\"menu\"], [class*=\"option\"][class*=\"menu\"] { display: none !important; }" +
                    "            /* 禁用用户选择 */" +
                    "            video, .dplayer, .video-js, [class*=\"player\"] {" +
                    "                -webkit-user-select: none !important;" +
                    "                -moz-user-select: none !important;" +
                    "                -ms-user-select: none !important;" +
                    "                user-select: none !important;" +
                    "                -webkit-touch-callout: none !important;" +
                    "            }" +
                    "        ';" +
                    "        document.head.appendChild(style);" +
                    "        " +
                    "        // 定期检查并隐藏菜单\n" +
                    "        setInterval(function() {" +
                    "            var menus = document.querySelectorAll('.dplayer-menu, .dplayer-contextmenu, .context-menu, .contextmenu, [class*=\"menu\"][class*=\"video\"], [class*=\"menu\"][class*=\"player\"]');" +
                    "            menus.forEach(function(menu) {" +
                    "                menu.style.display = 'none';" +
                    "                menu.style.visibility = 'hidden';" +
                    "                menu.style.opacity = '0';" +
                    "                menu.style.pointerEvents = 'none';" +
                    "            });" +
                    "        }, 100);" +
                    "        " +
                    "        console.log('视频播放器菜单隐藏完成');" +
                    "    } catch(e) {" +
                    "        console.error('隐藏视频播放器菜单失败: ', e);" +
                    "    }" +
                    "})()";

        // The injected script returns undefined, so no callback is needed; the same page-lifetime
        // and UI-thread rules as the other methods apply.
        webView.evaluateJavascript(js, null);
    }

    /**
     * 优化全屏体验
     */
    public static void optimizeFullscreenExperience(WebView webView) {
        // Handles videos already in the page with querySelectorAll, and later ones through a
        // MutationObserver on body with subtree: true. Videos found by the observer only get the
        // three handlers; the controls and playsinline changes are made only for videos present
        // when the script runs. The handlers are assigned as on-properties, so any oncontextmenu,
        // onselectstart or ondragstart the page set earlier is replaced. The contextmenu listener
        // is registered in the capture phase on document and cancels every context menu on the
        // page, not just on videos. Each touchstart inside a video or player element records
        // Date.now() and adds a one-time touchend listener. That listener cancels the touchend
        // only when more than 500 ms have passed. A 700 ms hold is cancelled, while a 200 ms tap
        // passes through. The one-time listener is removed after the first touchend anywhere in
        // the document. If document.body is null, observe throws and the outer catch only logs it,
        // after the earlier listeners have already been added.
        String js = "javascript:(function() {" +
                    "    try {" +
                    "        console.log('优化全屏体验...');" +
                    "        " +
                    "        // 确保视频可以进入全屏\n" +
                    "        var videos = document.querySelectorAll('video');" +
                    "        videos.forEach(function(video) {" +
                    "            video.removeAttribute('webkit-playsinline');" +
                    "            video.removeAttribute('playsinline');" +
                    "            video.controls = true;" +
                    "            " +
                    "            // 禁用视频右键菜单和长按菜单\n" +
                    "            video.oncontextmenu = function(e) {" +
                    "                e.preventDefault();" +
                    "                return false;" +
                    "            };" +
                    "            " +
                    "            // 禁用选择文本\n" +
                    "            video.onselectstart = function(e) {" +
                    "                e.preventDefault();" +
                    "                return false;" +
                    "            };" +
                    "            " +
                    "            // 禁用拖拽\n" +
                    "            video.ondragstart = function(e) {" +
                    "                e.preventDefault();" +
                    "                return false;" +
                    "            };" +
                    "        });" +
                    "        " +
                    "        // 全局禁用上下文菜单（针对视频区域）\n" +
                    "        document.addEventListener('contextmenu', function(e) {" +
                    "            // 禁用所有上下文菜单\n" +
                    "            e.preventDefault();" +
                    "            e.stopPropagation();" +
                    "            return false;" +
                    "        }, true);" +
                    "        " +
                    "        // 禁用触摸事件（防止长按菜单）\n" +
                    "        document.addEventListener('touchstart', function(e) {" +
                    "            if (e.target.tagName === 'VIDEO' || e.target.closest('video') || " +
                    "                e.target.closest('.dplayer') || e.target.closest('.video-js') || " +
                    "                e.target.closest('[class*=\"player\"]')) {" +
                    "                // 允许单击，但阻止长按\n" +
                    "                var touchStartTime = Date.now();" +
                    "                var touchHandler = function(te) {" +
                    "                    var touchDuration = Date.now() - touchStartTime;" +
                    "                    if (touchDuration > 500) { // 长按超过500ms\n" +
                    "                        te.preventDefault();" +
                    "                        te.stopPropagation();" +
                    "                        return false;" +
                    "                    }" +
                    "                };" +
                    "                document.addEventListener('touchend', touchHandler, { once: true });" +
                    "            }" +
                    "        }, true);" +
                    "        " +
                    "        // 监听新添加的视频元素\n" +
                    "        var observer = new MutationObserver(function(mutations) {" +
                    "            mutations.forEach(function(mutation) {" +
                    "                if (mutation.type === 'childList') {" +
                    "                    mutation.addedNodes.forEach(function(node) {" +
                    "                        if (node.nodeType === 1) {" +
                    "                            if (node.tagName === 'VIDEO') {" +
                    "                                // 为新视频元素禁用上下文菜单\n" +
                    "                                node.oncontextmenu = function(e) {" +
                    "                                    e.preventDefault();" +
                    "                                    return false;" +
                    "                                };" +
                    "                                node.onselectstart = function(e) {" +
                    "                                    e.preventDefault();" +
                    "                                    return false;" +
                    "                                };" +
                    "                                node.ondragstart = function(e) {" +
                    "                                    e.preventDefault();" +
                    "                                    return false;" +
                    "                                };" +
                    "                            } else if (node.querySelector && node.querySelector('video')) {" +
                    "                                // 为包含视频的新元素处理\n" +
                    "                                var newVideos = node.querySelectorAll('video');" +
                    "                                newVideos.forEach(function(video) {" +
                    "                                    video.oncontextmenu = function(e) {" +
                    "                                        e.preventDefault();" +
                    "                                        return false;" +
                    "                                    };" +
                    "                                    video.onselectstart = function(e) {" +
                    "                                        e.preventDefault();" +
                    "                                        return false;" +
                    "                                    };" +
                    "                                    video.ondragstart = function(e) {" +
                    "                                        e.preventDefault();" +
                    "                                        return false;" +
                    "                                    };" +
                    "                                });" +
                    "                            }" +
                    "                        }" +
                    "                    });" +
                    "                }" +
                    "            });" +
                    "        });" +
                    "        " +
                    "        observer.observe(document.body, {" +
                    "            childList: true," +
                    "            subtree: true" +
                    "        });" +
                    "        " +
                    "        console.log('全屏体验优化完成');" +
                    "    } catch(e) {" +
                    "        console.error('全屏体验优化失败: ', e);" +
                    "    }" +
                    "})()";

        // As in the other methods, this runs once against the current document; new video elements
        // are covered by the observer, but a new page load needs another call.
        webView.evaluateJavascript(js, null);
    }
}
