// Sends window.open and links with target="_blank" to _adobedps_native_overlay.openInNewWindow.
(function () {
    var native = window._adobedps_native_overlay;
    if (!native) {
        return;
    }
    window.open = function (url) {
        native.openInNewWindow(String(url));
        return null;
    };
    window._adobedps_walkDomElements(document.documentElement, function (element) {
        if (element.tagName === 'A' && element.target === '_blank' && !element._adobedps_newWindow) {
            element._adobedps_newWindow = true;
            element.addEventListener('click', function (e) {
                e.preventDefault();
                native.openInNewWindow(element.href);
            }, false);
        }
    });
})();
