// Ayar shell: runs first in the page's <head>. MainActivity answers the bridge
// (window.AyarApp) through __ayarReply(id, json) and __ayarEvent(name, json).
(function () {
  var A = window.AyarApp, n = 0, waiting = {}, handlers = {};

  window.__ayarReply = function (id, json) {
    var done = waiting[id];
    delete waiting[id];
    if (done) done(json);
  };

  window.__ayarEvent = function (name, json) {
    (handlers[name] || []).slice().forEach(function (fn) {
      try { fn(json); } catch (e) { console.error(e); }
    });
  };

  window.ayar = {
    // call('pending') → Promise of the reply ({status, body}); the reply id goes first.
    call: function (method) {
      var args = [].slice.call(arguments, 1);
      return new Promise(function (resolve) {
        var id = String(++n);
        waiting[id] = resolve;
        A[method].apply(A, [id].concat(args));
      });
    },
    // api('GET', 'state') or api('POST', 'entries', {…}) → Promise of {status, body}.
    api: function (method, path, body) {
      return this.call('api', method, path, body == null ? '' : JSON.stringify(body), '', '');
    },
    // Events: sync, net, license, backup, restore, toast, shell-stale.
    on: function (name, fn) {
      (handlers[name] = handlers[name] || []).push(fn);
    }
  };
})();
