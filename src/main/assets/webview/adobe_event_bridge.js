// Injected when a page has loaded: after page script has seen each touch event, reports it to
// _adobedps_native_overlay.jsEvent(type, scrollable width, scrollable height, dx, dy, prevented).
(function () {
    var touch = window._adobedps_touch;
    var native = window._adobedps_native_overlay;
    if (!touch || !native || touch.reporting) {
        return;
    }
    touch.reporting = true;
    var isApi15 = VALUE_FROM_JAVA__IS_API_15;
    var report = function (e) {
        var point = e.changedTouches[0];
        var root = document.documentElement;
        var width = Math.max(0, root.scrollWidth - window.innerWidth);
        var height = Math.max(0, root.scrollHeight - window.innerHeight);
        var dx = point.screenX - touch.startX;
        var dy = point.screenY - touch.startY;
        if (isApi15 && e.type === 'touchmove' && !touch.prevented && native.api15CanScroll(width, height, dx, dy)) {
            e.preventDefault();
        }
        native.jsEvent(e.type, width, height, dx, dy, touch.prevented);
    };
    ['touchstart', 'touchmove', 'touchend', 'touchcancel'].forEach(function (type) {
        window.addEventListener(type, report, false);
    });
})();
