// Calls visit(element) for the element and every element below it, frames' documents included.
window._adobedps_walkDomElements = function (element, visit) {
    visit(element);
    if (element.tagName === 'IFRAME' || element.tagName === 'FRAME') {
        try {
            if (element.contentDocument) {
                window._adobedps_walkDomElements(element.contentDocument.documentElement, visit);
            }
        } catch (e) {
            // a frame from another origin is left alone
        }
    }
    for (var child = element.firstElementChild; child; child = child.nextElementSibling) {
        window._adobedps_walkDomElements(child, visit);
    }
};
