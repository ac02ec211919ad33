// Injected after every page load (and on resume): reports AJAX calls, link clicks and form
// submissions to the "interception" JavaScript interface (app.web.InterceptScripts).
(function () {
    if (window.__kgoIntercepted || typeof window.interception === 'undefined') {
        return;
    }
    window.__kgoIntercepted = true;
    var bridge = window.interception;

    // 1. AJAX: report the method, then open as usual
    var originalOpen = XMLHttpRequest.prototype.open;
    XMLHttpRequest.prototype.open = function (method) {
        try {
            bridge.customAjax(String(method || 'GET').toUpperCase());
        } catch (e) {}
        return originalOpen.apply(this, arguments);
    };

    // 2. link clicks: report the absolute URL of the nearest <a href>
    document.addEventListener('click', function (event) {
        var node = event.target;
        while (node && !(node.tagName && node.tagName.toLowerCase() === 'a' && node.href)) {
            node = node.parentNode;
        }
        if (node) {
            try {
                bridge.customLinkClick(String(node.href));
            } catch (e) {}
        }
    }, true);

    // 3. form submits: JSON body first, then the URL-encoded body, the method and a timestamp
    function reportSubmit(form) {
        if (!form) {
            return;
        }
        var method = String(form.method || 'GET').toUpperCase();
        var values = {};
        var params = new URLSearchParams();
        try {
            var data = new FormData(form);
            data.forEach(function (value, name) {
                if (typeof value === 'string') {
                    values[name] = value;
                    params.append(name, value);
                }
            });
        } catch (e) {}
        try {
            bridge.customSubmit(JSON.stringify(values), params.toString(), method, String(Date.now()));
        } catch (e) {}
    }

    document.addEventListener('submit', function (event) {
        reportSubmit(event.target);
    }, true);

    // form.submit() fires no submit event
    var originalSubmit = HTMLFormElement.prototype.submit;
    HTMLFormElement.prototype.submit = function () {
        reportSubmit(this);
        return originalSubmit.apply(this, arguments);
    };
})();
