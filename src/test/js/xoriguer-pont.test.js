// The web side of the bridge, in a vm context with a recording XoriguerAndroid.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

const codi = fs.readFileSync(path.join(__dirname, '../../main/assets/xoriguer-pont.js'), 'utf8');

function pagina(permis) {
  const crides = [];
  const android = {};
  for (const m of ['notifica', 'demanaNotif', 'comparteixFitxers', 'comparteixText', 'desa', 'error']) {
    android[m] = (...a) => { crides.push([m, ...a]); };
  }
  android.permisNotif = () => permis;
  const oients = {};
  const finestra = {
    XoriguerAndroid: android,
    navigator: {},
    document: { addEventListener: (tipus, f) => { oients[tipus] = f; } },
    Promise,
    JSON,
    String,
    Array,
    Object,
    Error,
    FileReader: class {
      readAsDataURL(blob) {
        if (blob.falla) { this.error = new Error('illegible'); this.onerror(); return; }
        this.result = 'data:' + blob.type + ';base64,' + Buffer.from(blob.text).toString('base64');
        this.onload();
      }
    },
    fetch: async (url) => ({ blob: async () => ({ type: 'text/calendar', text: decodeURIComponent(url.split(',')[1]) }) }),
  };
  finestra.window = finestra;
  vm.createContext(finestra);
  vm.runInContext(codi, finestra);
  return { finestra, crides, oients };
}

test('Notification reaches permisNotif, demanaNotif and notifica', async () => {
  const { finestra, crides } = pagina('granted');
  assert.strictEqual(finestra.Notification.permission, 'granted');
  let rebut;
  assert.strictEqual(await finestra.Notification.requestPermission((p) => { rebut = p; }), 'granted');
  assert.strictEqual(rebut, 'granted');
  new finestra.Notification('Avís', { body: 'Text' });
  new finestra.Notification('Sense cos');
  assert.deepStrictEqual(crides, [['demanaNotif'], ['notifica', 'Avís', 'Text'], ['notifica', 'Sense cos', '']]);
});

test('navigator.share sends files as base64, or text and url', async () => {
  const { finestra, crides } = pagina('default');
  assert.strictEqual(finestra.navigator.canShare({}), true);
  await finestra.navigator.share({ title: 'T', files: [{ name: 'a.ics', type: 'text/calendar', text: 'BEGIN' }] });
  await finestra.navigator.share({ text: 'Mira', url: 'https://apps.example/' });
  assert.deepStrictEqual(crides, [
    ['comparteixFitxers', JSON.stringify([['a.ics', 'text/calendar', Buffer.from('BEGIN').toString('base64')]]), 'T'],
    ['comparteixText', '', 'Mira\nhttps://apps.example/'],
  ]);
});

test('a file that cannot be read reports the error and rejects', async () => {
  const { finestra, crides } = pagina('default');
  await assert.rejects(finestra.navigator.share({ files: [{ name: 'x', falla: true }] }));
  assert.deepStrictEqual(crides, [['error', 'illegible']]);
});

test('a download link with a data: href is saved instead of followed', async () => {
  const { crides, oients } = pagina('default');
  let evitat = false;
  const enllac = { href: 'data:text/calendar,BEGIN', download: 'cita.ics' };
  oients.click({ target: { closest: (sel) => (sel === 'a[download]' ? enllac : null) }, preventDefault: () => { evitat = true; } });
  await new Promise((r) => setTimeout(r, 10));
  assert.ok(evitat);
  assert.deepStrictEqual(crides, [['desa', 'cita.ics', 'text/calendar', Buffer.from('BEGIN').toString('base64')]]);

  oients.click({ target: { closest: () => ({ href: 'https://apps.example/a.pdf', download: '' }) }, preventDefault: () => assert.fail() });
});

test('it runs once a page, and only where XoriguerAndroid exists', () => {
  const { finestra } = pagina('default');
  const share = finestra.navigator.share;
  vm.runInContext(codi, finestra);
  assert.strictEqual(finestra.navigator.share, share);

  const sense = { navigator: {}, document: {} };
  sense.window = sense;
  vm.createContext(sense);
  vm.runInContext(codi, sense);
  assert.strictEqual(sense.navigator.share, undefined);
});
