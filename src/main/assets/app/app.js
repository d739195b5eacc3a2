// Ayar shell: what the app adds to the site's page (pull arm, back, theme, safe area, toast).
(function () {
  var A = window.AyarApp, ayar = window.ayar, root = document.documentElement;
  if (!A || !ayar) return;

  // Safe area in CSS px: {"top","bottom","left","right"} → --ayar-top … --ayar-right.
  window.__ayarSafeArea = function (s) {
    ['top', 'right', 'bottom', 'left'].forEach(function (k) {
      root.style.setProperty('--ayar-' + k, (+s[k] || 0) + 'px');
    });
  };
  try { window.__ayarSafeArea(JSON.parse(A.info()).insets || {}); } catch (e) {}

  // Pull-to-refresh may start only while the page sits at its top.
  function atTop(el) {
    for (; el && el.nodeType === 1; el = el.parentNode) if (el.scrollTop > 0) return false;
    return window.scrollY <= 0 && !document.querySelector('dialog[open]');
  }
  var armed;
  function arm(el, always) {
    var top = atTop(el);
    if (always || top !== armed) A.pullArm(armed = top);
  }
  addEventListener('touchstart', function (e) { arm(e.target, true); }, { passive: true, capture: true });
  addEventListener('scroll', function () { arm(null); }, { passive: true });
  arm(null, true);
  // A pull the page handles itself ends here: ayar.pullDone(true | false).
  ayar.pullDone = function (ok) { A.pullDone(JSON.stringify({ ok: ok !== false })); };

  // Back press: close the last open <dialog> and answer 1, else 0.
  window.__ayarBack = function () {
    var open = document.querySelectorAll('dialog[open]');
    if (!open.length) return 0;
    open[open.length - 1].close();
    return 1;
  };

  // Bar colour from <meta name="theme-color">; the flag asks for dark bar icons (a light colour).
  var paint = document.createElement('canvas').getContext('2d'), shown;
  function theme() {
    var m = [].filter.call(document.querySelectorAll('meta[name="theme-color"]'), function (m) {
      return !m.media || matchMedia(m.media).matches;
    })[0];
    if (!m) return;
    paint.fillStyle = '#000';
    paint.fillStyle = m.content;
    var c = paint.fillStyle, v = parseInt(c.slice(1), 16);
    if (c.charAt(0) !== '#' || c === shown) return;
    shown = c;
    A.theme(c, (0.299 * (v >> 16) + 0.587 * (v >> 8 & 255) + 0.114 * (v & 255)) / 255 > 0.6);
  }
  theme();
  new MutationObserver(theme).observe(document.head, { subtree: true, childList: true, attributes: true });
  matchMedia('(prefers-color-scheme: dark)').addListener(theme);

  // Toast: {"text", "bad"}.
  var toast;
  ayar.on('toast', function (e) {
    if (toast) toast.remove();
    toast = document.createElement('div');
    toast.className = 'ayar-toast' + (e.bad ? ' bad' : '');
    toast.textContent = e.text;
    document.body.appendChild(toast);
    var mine = toast;
    setTimeout(function () { mine.remove(); }, 3500);
  });

  // The live page changed on the site: reload once nothing is being typed or open.
  var stale = false;
  function reloadIfFree() {
    var f = document.activeElement;
    if (stale && !document.querySelector('dialog[open]') && !(f && /^(INPUT|TEXTAREA|SELECT)$/.test(f.tagName))) {
      stale = false;
      A.reloadWhenFree();
    }
  }
  ayar.on('shell-stale', function () { stale = true; reloadIfFree(); });
  addEventListener('focusout', function () { setTimeout(reloadIfFree, 0); });
  addEventListener('close', reloadIfFree, true);
})();
