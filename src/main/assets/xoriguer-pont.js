// Pont web de Xoriguer: les crides estàndard de la pàgina (Notification, navigator.share i les
// baixades de blob: o data:) van a window.XoriguerAndroid. Un sol cop per pàgina.
(function () {
  var A = window.XoriguerAndroid;
  if (!A || window.__xoriguerPont) return;
  window.__xoriguerPont = 1;

  // Una fallada avisa la capa nativa i rebutja la promesa
  function falla(e) {
    try { A.error(String((e && e.message) || e)); } catch (x) {}
    return Promise.reject(e);
  }

  // El contingut d'un Blob en base64, sense el prefix data:
  function base64(blob) {
    return new Promise(function (ok, ko) {
      var r = new FileReader();
      r.onload = function () { ok(String(r.result).split(',')[1] || ''); };
      r.onerror = function () { ko(r.error || new Error('No s\'ha pogut llegir el fitxer')); };
      r.readAsDataURL(blob);
    });
  }

  // -- Notification --
  function Notificacio(titol, opcions) {
    A.notifica(String(titol), (opcions && opcions.body) || '');
  }
  Object.defineProperty(Notificacio, 'permission', {
    get: function () { return A.permisNotif(); }
  });
  Notificacio.requestPermission = function (cb) {
    A.demanaNotif();
    var p = A.permisNotif();
    if (typeof cb === 'function') cb(p);
    return Promise.resolve(p);
  };
  window.Notification = Notificacio;

  // -- navigator.share --
  navigator.share = function (d) {
    d = d || {};
    var titol = d.title || '';
    if (d.files && d.files.length) {
      return Promise.all(Array.prototype.map.call(d.files, function (f) {
        return base64(f).then(function (b) { return [f.name, f.type, b]; });
      })).then(function (l) { A.comparteixFitxers(JSON.stringify(l), titol); }).catch(falla);
    }
    A.comparteixText(titol, [d.text, d.url].filter(Boolean).join('\n'));
    return Promise.resolve();
  };
  navigator.canShare = function () { return true; };

  // -- Enllaços de baixada amb href blob: o data: --
  document.addEventListener('click', function (e) {
    var a = e.target && e.target.closest ? e.target.closest('a[download]') : null;
    if (!a || !/^(blob|data):/.test(a.href)) return;
    e.preventDefault();
    fetch(a.href).then(function (r) { return r.blob(); }).then(function (b) {
      return base64(b).then(function (s) { A.desa(a.download, b.type, s); });
    }).catch(falla);
  }, true);
})();
