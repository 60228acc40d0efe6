// Injected when a page starts loading: records whether page script called preventDefault on a
// touch event, and where the touch began, for adobe_event_bridge.js to report.
(function () {
    if (window._adobedps_touch) {
        return;
    }
    var touch = window._adobedps_touch = {startX: 0, startY: 0, prevented: false};
    var preventDefault = Event.prototype.preventDefault;
    Event.prototype.preventDefault = function () {
        touch.prevented = true;
        return preventDefault.apply(this, arguments);
    };
    document.addEventListener('touchstart', function (e) {
        touch.prevented = false;
        touch.startX = e.touches[0].screenX;
        touch.startY = e.touches[0].screenY;
    }, true);
})();
