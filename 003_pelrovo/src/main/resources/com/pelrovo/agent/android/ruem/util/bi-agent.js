/* PelroVo browser-side agent: sends the page's load timing and its ajax requests to the app's agent through
   window._PelroVoBridge.onReceiveBiData(url, body, type); body is JSON text, type "page" or "ajax". */
(function (w) {
    if (w.miwebview) {
        return;
    }
    function send(url, body, type) {
        try {
            if (w._PelroVoBridge) {
                w._PelroVoBridge.onReceiveBiData(String(url), JSON.stringify(body), type);
            }
        } catch (e) {
        }
    }
    function ajax(url, method, status, start) {
        send(url, {method: String(method || 'GET').toUpperCase(), status: status, startTime: start,
            duration: Date.now() - start, page: w.location.href}, 'ajax');
    }
    var X = w.XMLHttpRequest;
    if (X) {
        var open = X.prototype.open, xsend = X.prototype.send;
        X.prototype.open = function (method, url) {
            this._pv = {method: method, url: url};
            return open.apply(this, arguments);
        };
        X.prototype.send = function () {
            var xhr = this, pv = xhr._pv;
            if (pv) {
                pv.start = Date.now();
                xhr.addEventListener('loadend', function () {
                    ajax(pv.url, pv.method, xhr.status, pv.start);
                });
            }
            return xsend.apply(this, arguments);
        };
    }
    if (w.fetch) {
        var fetch = w.fetch;
        w.fetch = function (input, init) {
            var start = Date.now(), url = input && input.url ? input.url : input,
                method = (init && init.method) || (input && input.method);
            return fetch.apply(this, arguments).then(function (r) {
                ajax(url, method, r.status, start);
                return r;
            }, function (e) {
                ajax(url, method, 0, start);
                throw e;
            });
        };
    }
    var tries = 0, sent = false;
    /* called by the app after each page load: sends the page's navigation timing once it is complete */
    w.miwebview = function () {
        var t = w.performance && w.performance.timing;
        if (!t || sent) {
            return;
        }
        if (!t.loadEventEnd && tries++ < 50) {
            setTimeout(w.miwebview, 100);
            return;
        }
        sent = true;
        var p = {title: w.document.title};
        for (var k in t) {
            if (typeof t[k] === 'number') {
                p[k] = t[k];
            }
        }
        send(w.location.href, p, 'page');
    };
})(window);
