/* Local page: child quiz / lock screens, TV parent page and the parent admin page.
   Plain ES5 so that older TV WebViews can run it. */
'use strict';

var W = window;
var $app = document.getElementById('app');
var $toast = document.getElementById('toast');
var $speech = document.getElementById('speech');
var $banner = document.getElementById('banner');

/* ---------- small helpers ---------- */

function h(tag, props) {
  var el = document.createElement(tag), value;
  for (var k in props || {}) {
    var v = props[k];
    if (v == null || v === false) continue;
    if (k === 'class') el.className = v;
    else if (k === 'text') el.textContent = v;
    else if (k === 'value') value = v;
    else if (k.slice(0, 2) === 'on') el.addEventListener(k.slice(2), v);
    else if (k === 'checked' || k === 'disabled' || k === 'selected') el[k] = !!v;
    else el.setAttribute(k, v === true ? '' : v);
  }
  (function add(list) {
    for (var i = 0; i < list.length; i++) {
      var c = list[i];
      if (c == null || c === false || c === '') continue;
      if (Array.isArray(c)) add(c);
      else el.appendChild(typeof c === 'object' ? c : document.createTextNode(String(c)));
    }
  })([].slice.call(arguments, 2));
  if (value !== undefined) el.value = value;
  return el;
}
/* A button; af marks the one that takes the TV focus when the page is drawn. */
function btn(text, fn, cls, af) { return h('button', { type: 'button', class: cls, 'data-af': af ? '1' : null, onclick: fn }, text); }
function clear(el) { while (el.firstChild) el.removeChild(el.firstChild); return el; }
function extend(a, b) { for (var k in b || {}) a[k] = b[k]; return a; }
function parseJ(s) { if (!s) return null; if (typeof s === 'object') return s; try { return JSON.parse(s); } catch (e) { return null; } }
function mins(ms) { return Math.round((Number(ms) || 0) / 60000); }
function yn(v) { return v == null ? '—' : v ? '是' : '否'; }
function lines(s) { return String(s || '').split(/\r?\n/).map(function (x) { return x.trim(); }).filter(Boolean); }
function pad(n) { return (n < 10 ? '0' : '') + n; }
function fmtTime(v) {
  if (v == null || v === '' || v === 0) return '—';
  if (typeof v === 'number' && v > 1e11) {
    var d = new Date(v);
    return d.getFullYear() + '-' + pad(d.getMonth() + 1) + '-' + pad(d.getDate()) + ' ' + pad(d.getHours()) + ':' + pad(d.getMinutes());
  }
  return String(v);
}
function fmt(v) {
  if (v == null || v === '') return '—';
  if (typeof v === 'boolean') return v ? '是' : '否';
  if (typeof v === 'object') return JSON.stringify(v);
  return String(v);
}
function kv(rows) {
  return h('table', { class: 'kv' }, rows.filter(Boolean).map(function (r) {
    return h('tr', null, h('th', null, r[0]), h('td', null, fmt(r[1])));
  }));
}
function table(heads, rows) {
  return h('div', { class: 'scroll' }, h('table', { class: 't' },
    h('tr', null, heads.map(function (x) { return h('th', null, x); })),
    rows.map(function (r) { return h('tr', null, r.map(function (x) { return h('td', null, fmt(x)); })); })));
}
function field(label, input, hint) {
  return h('label', { class: 'field' }, h('span', null, label), input, hint ? h('div', { class: 'small muted' }, hint) : null);
}
function check(label, on, onchange) {
  var i = h('input', { type: 'checkbox', checked: on, onchange: onchange });
  return { el: h('label', { class: 'chk' }, i, label), input: i };
}
function select(options, value) {
  return h('select', { value: value == null ? '' : String(value) }, options.map(function (o) {
    return h('option', { value: String(o[0]) }, o[1]);
  }));
}
function say(el, text, bad) { el.textContent = text || ''; el.className = 'msg' + (bad ? ' err' : ' okc'); }
/* Runs an API promise, showing progress and the error (or success text) in a message line. */
function act(msgEl, promise, okText) {
  say(msgEl, '处理中…');
  return promise.then(function (r) {
    say(msgEl, typeof okText === 'function' ? okText(r) : (okText || '已完成'));
    return r;
  }, function (e) { say(msgEl, e.message, true); throw e; });
}
/* A button that needs a second click within 4 s (the WebView has no confirm dialog). */
function confirmBtn(text, fn) {
  var armed = 0, b = h('button', { type: 'button' }, text);
  b.onclick = function () {
    if (Date.now() - armed < 4000) { armed = 0; b.textContent = text; fn(b); return; }
    armed = Date.now(); b.textContent = '再点一次确认' + text;
    setTimeout(function () { if (armed && Date.now() - armed >= 4000) { armed = 0; b.textContent = text; } }, 4100);
  };
  return b;
}
function toast(msg, ms) {
  $toast.textContent = msg; $toast.hidden = false;
  clearTimeout(toast.t);
  toast.t = setTimeout(function () { $toast.hidden = true; }, ms || 3000);
}

/* ---------- native bridge ---------- */

function nat(m) { return !!(W.SOTVNative && W.SOTVNative[m]); }
function callN(m) {
  if (!nat(m)) return undefined;
  var args = [].slice.call(arguments, 1);
  try { return W.SOTVNative[m].apply(W.SOTVNative, args); } catch (e) { toast(String(e && e.message || e)); }
  return undefined;
}
var hasBridge = !!W.SOTVNative;

/* ---------- storage and API ---------- */

function sget(store, k) { try { return W[store].getItem(k) || ''; } catch (e) { return ''; } }
function sset(store, k, v) { try { if (v) W[store].setItem(k, v); else W[store].removeItem(k); } catch (e) { /* private mode */ } }
function adminToken() { return sget('localStorage', 'sotvAdmin') || sget('sessionStorage', 'sotvAdmin'); }
function setAdminToken(t, remember) {
  sset('localStorage', 'sotvAdmin', ''); sset('sessionStorage', 'sotvAdmin', '');
  if (t) sset(remember ? 'localStorage' : 'sessionStorage', 'sotvAdmin', t);
}
(function () {
  var m = /[?&]device=([^&#]*)/.exec(location.search);
  if (m) sset('sessionStorage', 'sotvDevice', decodeURIComponent(m[1]));
})();
function deviceToken() {
  if (nat('apiToken')) return String(callN('apiToken') || '');
  return sget('sessionStorage', 'sotvDevice');
}

function api(method, path, body) {
  var headers = {};
  var tok = adminToken();
  if (path.indexOf('/api/learning/') === 0) {
    var d = deviceToken();
    if (d) headers['X-Device-Token'] = d;
    else if (tok) headers.Authorization = 'Bearer ' + tok;
  } else if (tok) headers.Authorization = 'Bearer ' + tok;
  var opts = { method: method, headers: headers, cache: 'no-store' };
  if (body !== undefined) { headers['Content-Type'] = 'application/json'; opts.body = JSON.stringify(body); }
  return fetch(path, opts).then(function (res) {
    return res.text().then(function (text) {
      var data = parseJ(text);
      var errText = data && typeof data.error === 'string' && data.error ? data.error : '';
      if (res.ok && !errText) return data || {};
      if (res.status === 401 && path.indexOf('/api/admin/') === 0) {
        setAdminToken('');
        if (cur.name === 'admin') setTimeout(function () { paintLogin('登录已失效，请重新登录'); }, 0);
      }
      if (res.status === 401 && path.indexOf('/api/learning/') === 0 && !hasBridge) {
        errText = '无法验证本设备：请用带 ?device=设备令牌 的地址打开，或先登录管理页';
      }
      var err = new Error(errText || ('请求失败（HTTP ' + res.status + '）'));
      err.status = res.status;
      throw err;
    });
  }, function () { throw new Error('无法连接到设备，请检查网络'); });
}

/* ---------- router ---------- */

var ROUTES = { quiz: viewQuiz, lock: viewLock, pair: viewPair, admin: viewAdmin };
var cur = { name: '', q: {} };
var gen = 0;          // bumps on every route change; late async results of old pages are dropped
var timers = [];
var closer = null;    // what TV.back() closes on the current page
var pending = null;   // who asked the native input: {kind:'answer'|'password'}

function parseHash() {
  var s = location.hash.replace(/^#\/?/, ''), i = s.indexOf('?');
  var q = {};
  (i < 0 ? '' : s.slice(i + 1)).split('&').forEach(function (p) {
    if (!p) return;
    var j = p.indexOf('=');
    try { q[decodeURIComponent(j < 0 ? p : p.slice(0, j))] = decodeURIComponent(j < 0 ? '' : p.slice(j + 1)); } catch (e) { /* bad escape */ }
  });
  return { name: i < 0 ? s : s.slice(0, i), q: q };
}
function go(hash) { if (location.hash === hash) route(); else location.hash = hash; }
function route() {
  var r = parseHash();
  if (!ROUTES[r.name]) {
    var to = '#/' + (hasBridge ? 'quiz' : 'admin');
    if (history.replaceState) { history.replaceState(null, '', to); r = parseHash(); } else { location.hash = to; return; }
  }
  if (r.name !== cur.name) pending = null;
  timers.forEach(function (t) { clearInterval(t); clearTimeout(t); });
  timers = []; closer = null; gen++;
  cur = r;
  document.body.className = (r.name === 'admin' ? 'admin' : 'child') + (hasBridge ? ' tv' : '');
  ROUTES[r.name](r.q);
}
/* Replaces the page content and keeps (or sets) the TV focus. */
function paint(nodes, keep) {
  var a = document.activeElement, key = a && a !== document.body && $app.contains(a) ? focusKey(a) : '';
  clear($app);
  (Array.isArray(nodes) ? nodes : [nodes]).forEach(function (n) { if (n) $app.appendChild(n); });
  var list = focusables(), pick = null;
  var af = list.filter(function (el) { return el.hasAttribute('data-af'); })[0];
  if (!keep) pick = af;
  if (key && !pick) list.forEach(function (el) { if (!pick && focusKey(el) === key) pick = el; });
  if (!pick) pick = af;
  if (!pick && hasBridge && cur.name !== 'admin') pick = list.filter(function (el) { return el.tagName === 'BUTTON'; })[0];
  if (pick && (hasBridge || key)) focusEl(pick);
}

function focusKey(el) { return el.getAttribute('data-k') || el.tagName + '|' + el.textContent; }

/* ---------- D-pad focus navigation (called by the native side) ---------- */

var FOC = 'button:not([disabled]),input:not([disabled]):not([type=hidden]),select:not([disabled]),textarea:not([disabled]),a[href]';
function focusables() {
  return [].slice.call(document.querySelectorAll(FOC)).filter(function (el) {
    var r = el.getBoundingClientRect();
    return r.width > 0 && r.height > 0 && !el.closest('[hidden]');
  });
}
function focusEl(el) {
  try { el.focus(); } catch (e) { return; }
  var b = el.getBoundingClientRect();
  if (b.top < 0 || b.bottom > W.innerHeight) el.scrollIntoView(b.top < 0);
}
function tvMove(dir) {
  var list = focusables();
  var a = document.activeElement;
  if (!list.length) return false;
  if (list.indexOf(a) < 0) {
    if (dir === 'up' && W.scrollY > 0) W.scrollTo(0, 0);
    focusEl(list[0]);
    return true;
  }
  var r = a.getBoundingClientRect(), cx = r.left + r.width / 2, cy = r.top + r.height / 2;
  var best = null, bestScore = Infinity;
  list.forEach(function (el) {
    if (el === a) return;
    var b = el.getBoundingClientRect(), main, side;
    if (dir === 'up' || dir === 'down') {
      if (dir === 'up' ? b.bottom > cy : b.top < cy) return;
      main = dir === 'up' ? Math.max(0, r.top - b.bottom) : Math.max(0, b.top - r.bottom);
      side = Math.max(0, b.left - r.right, r.left - b.right);
    } else {
      if (dir === 'left' ? b.right > cx : b.left < cx) return;
      if (b.bottom <= r.top || b.top >= r.bottom) return;   // left/right stay in the row
      main = dir === 'left' ? Math.max(0, r.left - b.right) : Math.max(0, b.left - r.right);
      side = Math.abs((b.top + b.height / 2) - cy);
    }
    var score = main + side * 2 + Math.abs((b.left + b.width / 2) - cx) / 100;
    if (score < bestScore) { bestScore = score; best = el; }
  });
  if (best) { focusEl(best); return true; }
  if (dir === 'down' && W.innerHeight + W.scrollY < document.documentElement.scrollHeight - 2) {
    W.scrollBy(0, Math.round(W.innerHeight * 0.6));
    return true;
  }
  if (dir === 'up' && W.scrollY > 0) W.scrollTo(0, 0);
  return false;
}
function tvSelect() {
  var a = document.activeElement, list = focusables();
  if (list.indexOf(a) < 0) {
    if (!list.length) return false;
    focusEl(list[0]);
    return true;
  }
  if (a.tagName === 'SELECT') {
    if (a.options.length) {
      a.selectedIndex = (a.selectedIndex + 1) % a.options.length;
      a.dispatchEvent(new Event('change', { bubbles: true }));
    }
    return true;
  }
  a.click();
  if (a.tagName === 'TEXTAREA' || (a.tagName === 'INPUT' && !/^(checkbox|radio|button|submit|file)$/.test(a.type))) a.focus();
  return true;
}
function tvBack() {
  if (!$banner.hidden && $banner.getAttribute('data-force') !== '1') { $banner.hidden = true; return true; }
  var f = closer;
  if (!f) return false;
  closer = null;
  f();
  return true;
}
W.TV = { move: tvMove, select: tvSelect, back: tvBack };

/* ---------- native callbacks ---------- */

var seenInputs = (sget('sessionStorage', 'sotvSeen') || '').split(',');
W.SOTV_INPUT = function (result, commandId) {
  W.__sotvAck = commandId;
  var id = String(commandId || '');
  if (id && seenInputs.indexOf(id) >= 0) return;
  if (id) { seenInputs.push(id); seenInputs = seenInputs.slice(-20); sset('sessionStorage', 'sotvSeen', seenInputs.join(',')); }
  result = parseJ(result) || {};
  var kind = pending ? pending.kind : (cur.name === 'lock' ? 'password' : 'answer');
  pending = null;
  if (kind === 'password') return doUnlock(String(result.text || ''));
  quizInput(result);
};
W.SOTV_INPUT_CANCEL = function () {
  pending = null;
  var list = focusables();
  if (hasBridge && list.indexOf(document.activeElement) < 0 && list[0]) focusEl(list[0]);
};
W.SOTV_RESUME = function () {
  if (cur.name === 'quiz') quizResume();
  else if (cur.name === 'lock') lockRefresh();
  else if (cur.name === 'pair') route();
};
W.SOTV_UPDATE = function (info) {
  info = parseJ(info);
  if (!info || !info.latest) return;
  clear($banner);
  $banner.setAttribute('data-force', info.force ? '1' : '0');
  $banner.appendChild(h('span', null, '发现新版本 ' + info.latest + (info.current ? '（当前 ' + info.current + '）' : '') + (info.notes ? '：' + info.notes : '')));
  $banner.appendChild(btn('立即更新', function () { installUpdate(info); }, 'primary'));
  if (!info.force) $banner.appendChild(btn('稍后', function () { $banner.hidden = true; }));
  $banner.hidden = false;
};
function installUpdate(info) {
  if (!nat('installUpdate')) return toast('请在电视上安装更新');
  callN('installUpdate', String(info.url || ''), String(info.latest || ''), String(info.notes || ''));
}
W.SOTV_SPEECH_NOTICE = function (ev) {
  ev = parseJ(ev) || {};
  var t = ev.event === 'start' ? '正在朗读…' : ev.event === 'done' ? '朗读完毕' :
    ev.event === 'error' ? '朗读失败' + (ev.message ? '：' + ev.message : '') : (ev.message || '');
  if (ev.message && ev.event !== 'error') t += '（' + ev.message + '）';
  $speech.textContent = t; $speech.hidden = !t;
  clearTimeout($speech.t);
  $speech.t = setTimeout(function () { $speech.hidden = true; }, ev.event === 'start' ? 60000 : 3000);
};
W.SOTV_NAVIGATION_BLOCKED = function (message) { toast(String(message || '现在不能离开')); };

/* ---------- shared child-page parts ---------- */

var REASONS = { bedtime: '现在是休息时间（就寝）', rest: '休息一下，让眼睛放松', locked: '家长已锁定', daily: '今天的使用时间已用完' };
function isLock(reason) { return !!reason && reason !== 'timeup' && reason !== 'feedback'; }
var taps = [];
function titleEl() {
  return h('h1', {
    onclick: function () {
      var now = Date.now();
      taps = taps.filter(function (t) { return now - t < 3000; });
      taps.push(now);
      if (taps.length >= 5) { taps = []; if (nat('openParent')) callN('openParent'); else go('#/admin'); }
    }
  }, '题了个题');
}
function statusText(st) {
  if (!st) return '正在读取状态…';
  var p = ['剩余 ' + mins(st.remainingMs) + ' 分钟',
    '今天已用 ' + mins(st.usedMs) + (st.limited ? ' / ' + mins(st.limitMs) : '') + ' 分钟',
    '今天完成 ' + (st.roundsToday || 0) + ' 轮'];
  if (st.pendingReviews) p.push(st.pendingReviews + ' 道题等待批改');
  return p.join(' · ');
}

/* ---------- #/quiz ---------- */

var Q = {};
function viewQuiz() {
  Q = { mode: 'quiz', view: 'loading', sel: [], draft: '', status: null };
  quizPaint();
  quizLoad('quiz');
  timers.push(setInterval(quizStatus, 30000));
}
function quizFail(e) { Q.view = 'error'; Q.err = e.message; Q.busy = false; quizPaint(); }
function quizLoad(mode) {
  var g = gen;
  Q.view = 'loading'; Q.busy = false;
  api('GET', '/api/learning/status').then(function (st) {
    if (g !== gen) return;
    Q.status = st;
    if (isLock(st.reason)) return go('#/lock?reason=' + encodeURIComponent(st.reason));
    if (st.feedback > 0) {
      return api('GET', '/api/learning/feedback').then(function (f) {
        if (g !== gen) return;
        if (f.items && f.items.length) {
          Q.view = 'feedback'; Q.fb = f.items;
          closer = function () { startRound(mode); };
          return quizPaint();
        }
        startRound(mode);
      });
    }
    startRound(mode);
  }).then(null, function (e) { if (g === gen) quizFail(e); });
}
function startRound(mode) {
  var g = gen;
  Q.mode = mode || 'quiz'; Q.view = 'loading'; Q.busy = true; closer = null;
  quizPaint();
  api('POST', '/api/learning/start', { mode: Q.mode }).then(function (r) {
    if (g !== gen) return;
    Q.busy = false;
    if (r.status) Q.status = r.status;
    if (r.status && isLock(r.status.reason)) return go('#/lock?reason=' + encodeURIComponent(r.status.reason));
    if (r.videoLesson) { Q.view = 'video'; Q.video = r.videoLesson; }
    else showRound(r.round);
    quizPaint();
  }, function (e) { if (g === gen) quizFail(e); });
}
function showRound(round) {
  Q.round = round; Q.view = 'question'; Q.sel = []; Q.revealed = false; Q.result = null; Q.draft = '';
  closer = null;
}
function quizStatus() {
  var g = gen;
  return api('GET', '/api/learning/status').then(function (st) {
    if (g !== gen) return;
    var before = Q.status;
    Q.status = st;
    if (isLock(st.reason)) return go('#/lock?reason=' + encodeURIComponent(st.reason));
    var el = document.getElementById('qstatus');
    if (el) el.textContent = statusText(st);
    if (!before || !!before.canExit !== !!st.canExit) quizPaint(true);
  }, function () { /* keep the old status line */ });
}
function quizResume() {
  if (pending) return;    // the native input is closing; its result follows
  if (Q.view === 'question' || Q.view === 'result' || Q.view === 'feedback') quizStatus();
  else quizLoad(Q.mode);
}
function readAloud(q) {
  var text = [q.q || ''].concat((q.a || []).map(function (o, i) { return letter(i) + o; })).join('\n');
  if (q.language && nat('readInLanguage')) callN('readInLanguage', text, String(q.language));
  else if (nat('readAloud')) callN('readAloud', text);
  else toast('此设备不支持朗读');
}
function quizPaint(keep) {
  var st = Q.status, main;
  var top = h('div', { class: 'row' });
  if (st && st.canExit) {
    if (nat('resumePrevious')) top.appendChild(btn('继续刚才的应用', function () { callN('resumePrevious'); }, 'primary'));
    if (nat('exitToLauncher')) top.appendChild(btn('退出', function () { callN('exitToLauncher'); }));
  }
  if (Q.view !== 'loading') {
    if (Q.mode === 'flashcard' || Q.view === 'video') top.appendChild(btn('答题', function () { startRound('quiz'); }));
    if (Q.mode !== 'flashcard') top.appendChild(btn('闪卡复习', function () { startRound('flashcard'); }));
  }
  if (Q.view === 'loading') main = h('p', { class: 'muted' }, '加载中…');
  else if (Q.view === 'error') main = h('div', { class: 'card' }, h('p', { class: 'err' }, Q.err), btn('重试', function () { quizLoad(Q.mode); }, 'primary', 1));
  else if (Q.view === 'feedback') main = feedbackBlock();
  else if (Q.view === 'video') main = videoBlock(Q.video || {});
  else if (Q.view === 'home') main = h('div', { class: 'card' }, h('p', null, '想再赚一些时间吗？'),
    btn('开始答题', function () { startRound('quiz'); }, 'primary', 1));
  else main = questionBlock(Q.round || {}, Q.view === 'result' ? Q.result : null);
  var hint = st && st.reason === 'timeup' ? h('p', null, '时间用完了，答对题目可以赚取使用时间') :
    st && st.questionsPerRound ? h('p', { class: 'small muted' }, '每轮 ' + st.questionsPerRound + ' 题，全部答对可获得 ' + st.minutesPerRound + ' 分钟') : null;
  paint([titleEl(), h('p', { class: 'status', id: 'qstatus' }, statusText(st)), hint, top, main], keep);
}
function feedbackBlock() {
  return h('div', null, h('h2', null, '批改结果'), Q.fb.map(function (it) {
    var q = it.question || {}, inp = it.input || {};
    return h('div', { class: 'card' },
      h('div', { class: 'stem' }, q.q || ''),
      inp.text ? h('p', null, '你的答案：' + inp.text) : null,
      inp.drawing ? h('img', { src: inp.drawing, class: 'qimg', alt: '' }) : null,
      h('p', { class: it.passed ? 'okc' : 'err' }, (it.passed ? '✓ 通过' : '✗ 未通过') + (it.score != null ? ' · ' + it.score + ' 分' : '')),
      it.feedback ? h('p', null, '评语：' + it.feedback) : null);
  }), btn('知道了', function () { closer = null; startRound(Q.mode); }, 'primary', 1));
}
function videoBlock(v) {
  var secs = v.remainingSeconds != null ? v.remainingSeconds : v.requiredSeconds;
  return h('div', { class: 'card' }, h('p', { class: 'stem' }, '今天的学习是看一段公益视频'),
    secs ? h('p', null, '需要观看约 ' + Math.ceil(secs / 60) + ' 分钟') : null,
    nat('watchLesson') ? btn('开始观看', function () { callN('watchLesson'); }, 'primary', 1) :
      h('p', null, '视频地址：', h('a', { href: v.url || '#', target: '_blank', rel: 'noopener' }, v.url || '')));
}
function letter(i) { return String.fromCharCode(65 + i) + '. '; }
function questionBlock(round, res) {
  var q = round.question || {}, type = q.type || 'single', fc = round.mode === 'flashcard';
  var opts = q.a || (type === 'boolean' ? ['对', '错'] : []);
  var imgs = [q.image].concat(q.images || []).filter(Boolean);
  var oimg = q.optionImages || [];
  var right = [];
  if (res && !res.pending) right = type === 'multiple' ? (res.correctIndices || []) : (res.k != null ? [res.k] : []);
  var parts = [
    h('div', { class: 'row qhead' }, h('span', null, '第 ' + ((round.index || 0) + 1) + ' / ' + (round.total || 1) + ' 题' +
      (q.subject ? ' · ' + q.subject : '') + (q.level ? ' · ' + q.level : '') + (fc ? ' · 闪卡' : '')),
      btn('朗读', function () { readAloud(q); })),
    h('div', { class: 'stem' }, q.q || ''),
    imgs.map(function (s) { return h('img', { src: s, class: 'qimg', alt: '' }); })
  ];
  if (opts.length && (type === 'single' || type === 'multiple' || type === 'boolean' || fc)) {
    parts.push(h('div', { class: 'opts' }, opts.map(function (o, i) {
      var on = Q.sel.indexOf(i) >= 0, cls = 'opt';
      if (res) cls += right.indexOf(i) >= 0 ? ' right' : on ? ' wrong' : '';
      else if (on) cls += ' on';
      return h('button', {
        type: 'button', class: cls, disabled: !!res || fc, 'data-k': 'opt' + i, 'data-af': i === 0 && !res ? '1' : null, 'aria-pressed': type === 'multiple' ? String(on) : null,
        onclick: function () { pickOption(type, i); }
      }, (type === 'multiple' ? (on ? '☑ ' : '☐ ') : '') + letter(i) + o,
        oimg[i] ? h('img', { src: oimg[i], alt: '' }) : null);
    })));
  }
  if (res) parts.push(resultBlock(res));
  else if (fc) parts.push(flashBlock(round, q));
  else if (type === 'multiple') parts.push(h('div', { class: 'row' }, btn('提交' + (Q.sel.length ? '（已选 ' + Q.sel.length + ' 项）' : ''), function () {
    if (!Q.sel.length) return toast('请至少选择一项');
    submitAnswer({ choices: Q.sel.slice().sort(function (a, b) { return a - b; }) });
  }, 'primary')));
  else if (type === 'text' || type === 'subjective') parts.push(textAnswerBlock(q, type));
  return h('div', { class: 'card' }, parts);
}
function pickOption(type, i) {
  if (Q.busy) return;
  if (type === 'multiple') {
    var at = Q.sel.indexOf(i);
    if (at >= 0) Q.sel.splice(at, 1); else Q.sel.push(i);
    return quizPaint(true);
  }
  Q.sel = [i];
  submitAnswer({ choice: i });
}
function textAnswerBlock(q, type) {
  var stem = q.q || '';
  var tips = type === 'subjective' ? h('p', { class: 'small muted' }, '这道题会由家长（或 AI）批改') : null;
  if (nat('answerText') || nat('answerVoice') || nat('answerInput')) {
    return h('div', null, tips, Q.draft ? h('p', { class: 'muted' }, '上次输入：' + Q.draft) : null, h('div', { class: 'row' },
      nat('answerText') ? btn('输入答案', function () { pending = { kind: 'answer' }; callN('answerText', Q.draft, stem); }, 'primary', 1) : null,
      nat('answerVoice') ? btn('语音作答', function () { pending = { kind: 'answer' }; callN('answerVoice', Q.draft, stem, String(q.language || '')); }) : null,
      nat('answerInput') ? btn('手写', function () { pending = { kind: 'answer' }; callN('answerInput', false); }) : null));
  }
  var ta = h('textarea', { rows: 3, placeholder: '在这里写答案', value: Q.draft });
  return h('div', null, tips, ta, h('div', { class: 'row' }, btn('提交', function () {
    if (!ta.value.trim()) return toast('请先写下答案');
    Q.draft = ta.value;
    submitAnswer({ text: ta.value.trim(), drawing: '' });
  }, 'primary')));
}
function quizInput(result) {
  if (cur.name !== 'quiz' || Q.view !== 'question' || !Q.round) return;
  var type = (Q.round.question || {}).type;
  if (type !== 'text' && type !== 'subjective') return;
  var text = String(result.text || ''), drawing = String(result.drawing || '');
  if (!text.trim() && !drawing) return toast('没有收到答案，请再试一次');
  Q.draft = text;
  submitAnswer({ text: text, drawing: drawing });
}
function submitAnswer(body) {
  if (Q.busy || !Q.round) return;
  var g = gen;
  Q.busy = true;
  body.round = Q.round.id;
  api('POST', '/api/learning/answer', body).then(function (r) {
    if (g === gen) onResult(r);
  }, function (e) { if (g === gen) { quizFail(e); Q.err += '（可点重试继续本轮）'; quizPaint(); } });
}
function onResult(r) {
  Q.busy = false;
  if (r.status) Q.status = r.status;
  if (Q.round && Q.round.mode === 'flashcard' && !r.done && r.next) { showRound(r.next); return quizPaint(); }
  Q.result = r; Q.view = 'result';
  closer = nextStep;
  if (r.done) quizStatus();
  quizPaint();
}
function nextStep() {
  var r = Q.result || {};
  closer = null;
  if (Q.status && isLock(Q.status.reason)) return go('#/lock?reason=' + encodeURIComponent(Q.status.reason));
  if (r.next && !r.done) { showRound(r.next); quizPaint(); }
  else { Q.view = 'home'; quizPaint(); }
}
function resultBlock(r) {
  var head = r.pending ? h('div', { class: 'result pend' }, '已提交，等待批改') :
    r.correct ? h('div', { class: 'result ok' }, '✓ 答对了') : h('div', { class: 'result bad' }, '✗ 答错了');
  return h('div', null, head,
    !r.pending && r.answer && Q.round.mode !== 'flashcard' ? h('p', null, '正确答案：' + r.answer) : null,
    r.tip ? h('p', null, '提示：' + r.tip) : null,
    r.done ? h('p', { class: 'okc' }, '本轮完成，获得 ' + mins(r.earnedMs) + ' 分钟') : null,
    h('div', { class: 'row' }, r.done ?
      btn('再来一轮', function () { startRound(Q.mode); }, 'primary', 1) : btn('下一题', nextStep, 'primary', 1)));
}
function flashBlock(round, q) {
  if (!Q.revealed) return h('div', { class: 'row' }, btn('显示答案', function () {
    Q.revealed = true; closer = function () { Q.revealed = false; quizPaint(); }; quizPaint();
  }, 'primary', 1));
  var L = round.labels || {};
  var names = [['again', '重来'], ['hard', '困难'], ['good', '良好'], ['easy', '简单']];
  return h('div', null, h('div', { class: 'back' }, q.back || '（没有答案）'), h('div', { class: 'row' }, names.map(function (n) {
    var lab = L[n[0]] ? String(L[n[0]]) : '';
    if (lab && lab.indexOf(n[1]) < 0) lab = n[1] + ' · ' + lab;
    return btn(lab || n[1], function () { rate(n[0]); }, n[0] === 'good' ? 'primary' : null, n[0] === 'good');
  })));
}
function rate(rating) {
  if (Q.busy || !Q.round) return;
  var g = gen;
  Q.busy = true;
  api('POST', '/api/learning/rate', { round: Q.round.id, rating: rating }).then(function (r) {
    if (g === gen) onResult(r);
  }, function (e) { if (g === gen) quizFail(e); });
}

/* ---------- #/lock ---------- */

var L = {};
function viewLock(q) {
  L = { reason: q.reason || '', status: null, msg: '' };
  lockPaint();
  lockRefresh();
  timers.push(setInterval(lockRefresh, 20000));
}
function lockRefresh() {
  var g = gen;
  api('GET', '/api/learning/status').then(function (st) {
    if (g !== gen) return;
    if (!isLock(st.reason)) return go('#/quiz');
    L.status = st; L.reason = st.reason;
    lockPaint();
  }, function (e) { if (g === gen && !L.status) { L.msg = e.message; lockPaint(); } });
}
function lockPaint() {
  var st = L.status;
  var canUnlock = st && st.allowQuizUnlock && nat('askParentPassword') && nat('quizUnlock');
  paint([titleEl(),
    h('div', { class: 'lockreason' }, REASONS[L.reason] || '暂时不能使用'),
    st && st.untilText ? h('p', null, '到 ' + st.untilText + ' 解除') : null,
    st && st.reason === 'rest' && st.restMs ? h('p', null, '还要休息约 ' + Math.max(1, mins(st.restMs)) + ' 分钟') : null,
    st ? h('p', { class: 'status' }, statusText(st)) : null,
    canUnlock ? h('div', { class: 'row' }, btn('家长临时解锁', function () {
      pending = { kind: 'password' }; L.msg = ''; callN('askParentPassword');
    }, 'primary')) : null,
    L.msg ? h('p', { class: 'err' }, L.msg) : null], true);
}
function doUnlock(password) {
  if (!password) { L.msg = '没有输入密码'; return lockPaint(); }
  var r = parseJ(callN('quizUnlock', password)) || {};
  if (r.ok) { toast('已解锁 30 分钟'); return go('#/quiz'); }
  L.msg = r.error === 'wrong' ? '密码错误' : r.error === 'disabled' ? '未开启临时解锁' : '解锁失败';
  if (cur.name === 'lock') lockPaint(); else toast(L.msg);
}

/* ---------- #/pair ---------- */

function viewPair() {
  var lan = parseJ(callN('lanInfo'));
  var upd = parseJ(callN('updateInfo'));
  var urls = lan && lan.urls || [];
  paint([h('h1', null, '家长设置'),
    !hasBridge ? h('p', { class: 'muted' }, '这一页需要在电视上打开。') : null,
    h('h2', null, '用手机管理'),
    lan ? h('div', null,
      h('p', null, '让手机连上和电视相同的 Wi‑Fi，在手机浏览器里打开下面的地址，就可以管理' + (lan.name ? '「' + lan.name + '」' : '这台设备') + '：'),
      urls.length ? h('ul', { class: 'list' }, urls.map(function (u) {
        return h('li', { class: 'row' }, h('span', { class: 'stem' }, u), btn('复制', function () {
          toast(callN('copyText', u) ? '已复制' : '复制失败');
        }));
      })) : h('p', { class: 'muted' }, '没有找到局域网地址，请检查网络连接。')) :
      h('p', { class: 'muted' }, '现在不能显示连接地址。'),
    h('h2', null, '设置'),
    h('div', { class: 'row' },
      nat('openPermissions') ? btn('权限设置', function () { callN('openPermissions'); }) : null,
      nat('changePassword') ? btn('修改管理密码', function () { callN('changePassword'); }) : null,
      btn('返回答题', function () { if (nat('backToQuiz')) callN('backToQuiz'); else go('#/quiz'); }, 'primary')),
    h('p', null, h('a', { href: '#/admin' }, '在本机打开管理页')),
    upd && upd.latest ? h('div', { class: 'card' }, h('h2', null, '发现新版本 ' + upd.latest),
      upd.current ? h('p', null, '当前版本 ' + upd.current) : null,
      upd.notes ? h('p', { class: 'muted' }, upd.notes) : null,
      btn('安装更新', function () { installUpdate(upd); }, 'primary')) : null]);
}

/* ---------- #/admin ---------- */

var SECTIONS = [
  ['status', '状态', secStatus], ['config', '设置', secConfig], ['protection', '设备保护', secProtection],
  ['questions', '题库', secQuestions], ['market', '题库市场', secMarket], ['report', '学习报告', secReport],
  ['reviews', '批改', secReviews], ['grading', 'AI 设置', secGrading], ['generate', 'AI 出题', secGenerate],
  ['speech', '朗读与语音', secSpeech], ['update', '更新', secUpdate], ['crash', '崩溃报告', secCrash],
  ['integration', '集成接口', secIntegration], ['holidays', '节假日', secHolidays]
];
function viewAdmin(q) {
  if (!adminToken()) return paintLogin('');
  var sec = SECTIONS[0];
  SECTIONS.forEach(function (s) { if (s[0] === q.s) sec = s; });
  var box = h('div', null, h('p', { class: 'muted' }, '加载中…'));
  paint([h('div', { class: 'row' }, h('h1', { style: 'flex:1' }, '家长管理'),
    hasBridge ? h('a', { href: '#/pair' }, '返回家长设置') : null, btn('退出登录', logout)),
    h('nav', { class: 'menu' }, SECTIONS.map(function (s) {
      return btn(s[1], function () { go('#/admin?s=' + s[0]); }, s === sec ? 'cur' : null);
    })),
    h('h2', null, sec[1]), box]);
  sec[2](box, gen);
}
function paintLogin(msg) {
  if (cur.name !== 'admin') return;
  var pw = h('input', { type: 'password', autocomplete: 'current-password', 'data-af': '1' });
  var rem = check('记住此设备', false), m = h('p', { class: 'msg err' }, msg || '');
  paint([h('h1', null, '家长管理'), h('form', {
    class: 'card', onsubmit: function (e) {
      e.preventDefault();
      if (!pw.value) return say(m, '请输入管理密码', true);
      say(m, '正在登录…');
      post('/api/auth/login', { password: pw.value, remember: rem.input.checked }).then(function (r) {
        if (!r.token) throw new Error('登录失败');
        setAdminToken(r.token, rem.input.checked);
        route();
      }).then(null, function (e) { say(m, e.message, true); });
    }
  }, field('管理密码', pw), rem.el, h('button', { type: 'submit', class: 'primary' }, '登录'), m)]);
}
function logout() {
  var done = function () { setAdminToken(''); route(); };
  post('/api/auth/logout').then(done, done);
}
function post(path, body) { return api('POST', path, body || {}); }
function noop() { }
/* Loads a GET route into a section box, unless the page has moved on meanwhile. */
function load(box, g, path, fn) {
  api('GET', path).then(function (d) { if (g === gen) { clear(box); fn(d); } }, function (e) {
    if (g === gen) { clear(box); box.appendChild(h('p', { class: 'err' }, e.message)); box.appendChild(btn('重试', route)); }
  });
}
/* A section redrawn from each response; its message line stays below the redrawn part. */
function section(box, g, path, draw) {
  var body = h('div'), m = msgEl();
  function show(d) { clear(body); draw(d || {}, body, m, show); }
  load(box, g, path, function (d) { box.appendChild(body); box.appendChild(m); show(d); });
}
function msgEl() { return h('p', { class: 'msg' }); }
function numIn(v, attrs) { return h('input', extend({ type: 'number', value: v == null ? '' : v }, attrs)); }
function textIn(v, attrs) { return h('input', extend({ type: 'text', value: v == null ? '' : v }, attrs)); }
function num(el, def) { var v = parseFloat(el.value); return isNaN(v) ? def : v; }
/* A form from a spec of [key, label, kind, default, hint] (a string is a heading); kind is
   'n' number, 'c' checkbox, 't' text, 'p' secret (blank keeps the stored one), 'l' lines, or select options. */
function form(spec, data) {
  var inp = {}, kinds = {};
  var el = h('div', null, spec.map(function (f) {
    if (typeof f === 'string') return h('h3', null, f);
    var k = f[0], kind = f[2], v = data[k] != null ? data[k] : f[3], i;
    kinds[k] = kind;
    if (kind === 'c') { var x = check(f[1], !!v); inp[k] = x.input; return x.el; }
    if (Array.isArray(kind)) i = select(kind, v);
    else if (kind === 'l') i = h('textarea', { rows: 3, value: (v || []).join('\n') });
    else if (kind === 'p') i = h('input', { type: 'password', autocomplete: 'new-password', placeholder: data.hasKey ? '已保存，留空则不变' : '未设置' });
    else i = h('input', { type: kind === 'n' ? 'number' : 'text', value: v == null ? '' : v });
    inp[k] = i;
    return field(f[1], i, f[4]);
  }));
  return {
    el: el, inp: inp, val: function () {
      var o = {};
      spec.forEach(function (f) {
        var k = f[0], kind = kinds[k], i = inp[k];
        if (!i) return;
        if (kind === 'c') o[k] = i.checked;
        else if (kind === 'n') o[k] = num(i, f[3]);
        else if (kind === 'l') o[k] = lines(i.value);
        else if (kind !== 'p' || i.value.trim()) o[k] = typeof kind === 'string' ? i.value.trim() : i.value;
      });
      return o;
    }
  };
}
/* A checkbox that posts {key: checked} and redraws from the answer. */
function toggle(label, key, on, path, m, show, disabled) {
  var x = check(label, !!on, function () {
    var b = {};
    b[key] = x.input.checked; x.input.disabled = true;
    act(m, post(path, b), '已更新').then(show, function () { x.input.checked = !x.input.checked; x.input.disabled = false; });
  });
  x.input.disabled = !!disabled;
  return x.el;
}

function secStatus(box, g) {
  var info = h('div', null, '加载中…'), m = msgEl();
  function reload() {
    api('GET', '/api/admin/status').then(function (d) {
      if (g !== gen) return;
      var s = d.status || {}, k = d.keepAlive || {};
      clear(info).appendChild(kv([
        ['当前状态', s.free ? '可以使用' : REASONS[s.reason] || (s.reason === 'timeup' ? '时间用完，需要答题' : s.reason === 'feedback' ? '有批改结果待查看' : s.reason)],
        ['剩余时间', mins(s.remainingMs) + ' 分钟'], ['今天已用', mins(s.usedMs) + ' 分钟'],
        ['每日上限', s.limited ? mins(s.limitMs) + ' 分钟' : '不限'], ['今天答题获得', mins(s.creditMs) + ' 分钟'],
        s.untilText ? ['解除时间', s.untilText] : null,
        s.unlockMs ? ['远程解锁剩余', mins(s.unlockMs) + ' 分钟'] : null,
        s.lockMs ? ['锁定剩余', mins(s.lockMs) + ' 分钟'] : null,
        s.restMs ? ['休息剩余', mins(s.restMs) + ' 分钟'] : null,
        ['今天完成', (s.roundsToday || 0) + ' 轮'], ['待批改', s.pendingReviews || 0],
        ['每轮', s.questionsPerRound + ' 题 / ' + s.minutesPerRound + ' 分钟'],
        ['设备', d.device], ['设备时间', d.clock], ['版本', d.version],
        ['悬浮窗权限', yn(d.overlay)], ['无障碍服务', yn(d.accessibility)], ['使用情况访问权限', yn(d.usageAccess)],
        ['异常重启次数', d.uncleanRestarts], ['忽略电池优化', yn(k.ignoringBattery)], ['通知权限', yn(k.notifications)],
        ['USB 调试已开', yn(k.usbDebugging)], ['开发者选项已开', yn(k.developerOptions)],
        ['品牌 / 型号 / 系统', [k.brand, k.model, k.android].filter(function (x) { return x != null && x !== ''; }).join(' / ')]
      ]));
      if (k.brandTip) info.appendChild(h('p', { class: 'small muted' }, k.brandTip));
    }, function (e) { if (g === gen) say(m, e.message, true); });
  }
  function row(label, def, send, hint) {
    var n = numIn(def);
    return h('div', { class: 'row' }, n, '分钟', btn(label, function () {
      var v = parseInt(n.value, 10);
      if (isNaN(v)) return say(m, '请填写分钟数', true);
      act(m, send(v), label + '：已完成').then(reload, noop);
    }), hint ? h('span', { class: 'small muted' }, hint) : null);
  }
  function remote(action) { return function (v) { return post('/api/admin/remote', { action: action, minutes: v }); }; }
  clear(box).appendChild(h('div', null, info, h('h3', null, '远程控制'),
    row('远程解锁', 30, remote('unlock')), row('立即锁定', 30, remote('lock')),
    row('调整今日时长', 10, function (v) { return post('/api/admin/adjust', { minutes: v }); }, '可填负数减少时间'),
    m, btn('刷新', reload)));
  reload();
}

var DAYS = '日一二三四五六';
function secConfig(box, g) {
  section(box, g, '/api/admin/config', function (d, body, m, show) {
    var c = d.config || {}, zones = (d.zones || []).filter(Boolean);
    if (c.timezone && zones.indexOf(c.timezone) < 0) zones.push(c.timezone);
    var f = form(['使用时间', ['dailyLimitEnabled', '启用每日上限', 'c', true], ['dailyMinutes', '每日上限（分钟）', 'n', 40],
      ['freeMinutes', '每天免费时间（分钟）', 'n', 0], ['bootFreeMinutes', '开机后免费时间（分钟）', 'n', 0],
      '学习', ['questionsPerRound', '每轮题数', 'n', 5], ['minutesPerRound', '每轮奖励（分钟）', 'n', 20],
      ['learningContent', '学习内容', [['quiz', '答题'], ['video', '看视频'], ['alternate', '交替']], 'quiz'],
      ['videoMinutes', '每段视频需观看（分钟）', 'n', 1], ['educationalVideos', '公益视频地址', 'l', [], '每行一个地址'],
      ['allowQuizUnlock', '允许在锁定页用家长密码临时解锁', 'c', false], ['blockSettings', '学习时禁止打开系统设置', 'c', false],
      '休息提醒', ['restEnabled', '启用休息提醒', 'c', false], ['restWatchMinutes', '连续使用多久后休息（分钟）', 'n', 40],
      ['restMinutes', '每次休息（分钟）', 'n', 10],
      '其他', ['theme', '外观', [['system', '跟随系统'], ['light', '浅色'], ['dark', '深色']], 'system'],
      ['timezone', '时区', [['', '跟随系统']].concat(zones.map(function (z) { return [z, z]; })), '']], c);
    var name = textIn(d.deviceName), bt = h('div');
    function btRow(w) {
      w = w || {};
      var days = w.days || [0, 1, 2, 3, 4, 5, 6], boxes = [];
      var s = h('input', { type: 'time', value: w.start || '21:00' }), e = h('input', { type: 'time', value: w.end || '07:00' });
      var el = h('div', { class: 'bt' }, h('div', { class: 'row' }, '从', s, '到', e),
        h('div', { class: 'row days' }, DAYS.split('').map(function (ch, i) {
          var x = check('周' + ch, days.indexOf(i) >= 0); boxes.push(x.input); return x.el;
        }), btn('删除此时段', function () { bt.removeChild(el); })));
      el.read = function () {
        return extend(extend({}, w), { start: s.value, end: e.value,
          days: boxes.map(function (b, i) { return b.checked ? i : -1; }).filter(function (i) { return i >= 0; }) });
      };
      bt.appendChild(el);
    }
    (c.bedtimes || []).forEach(btRow);
    body.appendChild(h('form', {
      onsubmit: function (ev) {
        ev.preventDefault();
        var out = extend(extend({}, c), f.val());
        out.bedtimes = [].slice.call(bt.children).map(function (el) { return el.read(); });
        if (out.bedtimes.some(function (w) { return !/^\d\d:\d\d$/.test(w.start) || !/^\d\d:\d\d$/.test(w.end); })) return say(m, '就寝时段的时间格式应为 HH:MM', true);
        act(m, post('/api/admin/config', { config: out, deviceName: name.value.trim() }), '已保存').then(function (r) {
          show({ config: r.config || out, deviceName: r.deviceName != null ? r.deviceName : name.value, zones: d.zones });
        }, noop);
      }
    }, f.el, field('设备名称', name), h('h3', null, '就寝时段'), h('p', { class: 'small muted' }, '节假日按周六处理。'),
      bt, btn('添加时段', function () { btRow(null); }),
      h('div', { class: 'row' }, h('button', { type: 'submit', class: 'primary' }, '保存设置'))));
  });
}

function secProtection(box, g) {
  var P = '/api/admin/protection';
  section(box, g, P, function (d, body, m, show) {
    var dk = d.desktop || {};
    body.appendChild(h('div', null,
      toggle('防止卸载', 'uninstallGuard', d.uninstallGuard, P, m, show),
      toggle('隐藏桌面图标', 'launcherHidden', d.launcherHidden, P, m, show),
      toggle('系统设置授权', 'settingsGrant', d.settingsGrant, P, m, show),
      toggle('作为桌面使用（按主页键回到本应用）', 'desktop', dk.enabled, P, m, show, !dk.supported),
      h('p', { class: 'small muted' }, !dk.supported ? '本机不支持桌面模式' : '当前默认桌面：' + (dk.isDefault ? '本应用' :
        (dk.homeLabel || '未知') + (dk.homePackage ? '（' + dk.homePackage + '）' : '')))));
  });
}

function secQuestions(box, g) {
  var list = h('div', null, '加载中…'), m = msgEl(), lm = msgEl(), items = [];
  var filter = textIn('', { placeholder: '搜索题干、科目或编号', oninput: showList });
  function reload() {
    api('GET', '/api/admin/questions').then(function (d) { if (g === gen) { items = d.items || []; showList(); } },
      function (e) { if (g === gen) say(lm, e.message, true); });
  }
  function showList() {
    var f = filter.value.trim().toLowerCase();
    var hits = items.filter(function (q) { return !f || JSON.stringify([q.q, q.subject, q.id]).toLowerCase().indexOf(f) >= 0; });
    clear(list).appendChild(h('p', null, '共 ' + items.length + ' 题' + (f ? '，匹配 ' + hits.length + ' 题' : '') + (hits.length > 300 ? '（只显示前 300 题）' : '')));
    list.appendChild(h('ul', { class: 'list' }, hits.slice(0, 300).map(function (q) {
      return h('li', null, h('div', null, q.q || '（无题干）'), h('div', { class: 'row small muted' },
        h('span', null, [q.type || 'single', q.subject, q.level, q.id].filter(Boolean).join(' · ')),
        confirmBtn('删除', function (b) {
          b.disabled = true;
          act(lm, api('DELETE', '/api/admin/questions/' + encodeURIComponent(q.id)), function (r) { return '已删除，题库还有 ' + r.count + ' 题'; })
            .then(reload, function () { b.disabled = false; });
        })));
    })));
  }
  var ta = h('textarea', { rows: 8, placeholder: '[{"q":"1+1=?","a":["1","2","3"],"k":1,"subject":"数学"}]' });
  var file = h('input', {
    type: 'file', accept: '.json,application/json', onchange: function () {
      var f = file.files && file.files[0], rd = new FileReader();
      if (!f) return;
      rd.onload = function () { ta.value = String(rd.result || ''); say(m, '已读取 ' + f.name); };
      rd.onerror = function () { say(m, '读取文件失败', true); };
      rd.readAsText(f, 'utf-8');
    }
  });
  clear(box).appendChild(h('div', null, h('h3', null, '导入题目'),
    h('p', { class: 'small muted' }, '粘贴 JSON（题目数组，或带 items 的对象），或选择 .json 文件。'),
    file, ta, h('div', { class: 'row' }, btn('导入', function () {
      var data = parseJ(ta.value.trim());
      var arr = Array.isArray(data) ? data : data && Array.isArray(data.items) ? data.items : null;
      if (!arr || !arr.length) return say(m, 'JSON 格式不对：需要题目数组或 {"items":[…]}', true);
      act(m, post('/api/admin/questions/import', { items: arr }), function (r) { return '已导入 ' + r.imported + ' 题，题库共 ' + r.count + ' 题'; })
        .then(function () { ta.value = ''; reload(); }, noop);
    }, 'primary')), m, h('h3', null, '题目列表'), filter, lm, list));
  reload();
}

function secMarket(box, g) {
  var srcBox = h('div', null, '加载中…'), bankBox = h('div'), m = msgEl(), bm = msgEl();
  function showSources(r) {
    clear(srcBox).appendChild(h('ul', { class: 'list' }, (r.sources || []).map(function (s) {
      return h('li', { class: 'row' }, h('span', null, (s.name || '') + (s.official ? '（官方）' : '')), h('span', { class: 'small muted' }, s.url),
        s.official ? null : confirmBtn('删除', function () {
          act(m, post('/api/admin/market/sources/remove', { url: s.url }), '已删除').then(showSources, noop);
        }));
    })));
  }
  function loadBanks() {
    clear(bankBox).appendChild(h('p', { class: 'muted' }, '正在读取题库列表…'));
    api('GET', '/api/admin/market').then(function (d) {
      if (g !== gen) return;
      var banks = d.banks || [], failed = d.failed || [];
      clear(bankBox).appendChild(h('ul', { class: 'list' }, banks.map(function (b) {
        return h('li', null, h('strong', null, b.name || b.url), ' ', h('span', { class: 'small muted' },
          [b.subject, b.count != null ? b.count + ' 题' : '', b.source ? '来源：' + b.source : ''].filter(Boolean).join(' · ')),
          b.description ? h('div', { class: 'small' }, b.description) : null,
          btn('导入', function () {
            act(bm, post('/api/admin/market/import', { url: b.url }), function (r) {
              return '「' + (b.name || '') + '」已导入 ' + r.imported + ' 题，题库共 ' + r.count + ' 题';
            }).then(null, noop);
          }));
      })));
      if (!banks.length) bankBox.appendChild(h('p', { class: 'muted' }, '没有可用的题库'));
      if (failed.length) bankBox.appendChild(h('div', { class: 'err' }, '以下来源读取失败：', h('ul', null, failed.map(function (f) {
        return h('li', null, (f.source || '') + '：' + (f.message || ''));
      }))));
    }, function (e) { if (g === gen) { clear(bankBox); say(bm, e.message, true); } });
  }
  var nm = textIn('', { placeholder: '名称' }), url = textIn('', { placeholder: 'https://…/index.json', style: 'width:24em' });
  clear(box).appendChild(h('div', null, h('h3', null, '题库来源'), srcBox,
    h('div', { class: 'row' }, nm, url, btn('添加来源', function () {
      if (!url.value.trim()) return say(m, '请填写来源地址', true);
      act(m, post('/api/admin/market/sources', { name: nm.value.trim(), url: url.value.trim() }), '已添加').then(function (r) {
        nm.value = ''; url.value = ''; showSources(r); loadBanks();
      }, noop);
    })), m, h('h3', null, '可导入的题库'), btn('刷新题库列表', loadBanks), bm, bankBox));
  api('GET', '/api/admin/market/sources').then(function (d) { if (g === gen) showSources(d); },
    function (e) { if (g === gen) { clear(srcBox); say(m, e.message, true); } });
  loadBanks();
}

function pct(a) { return a == null || a === '' || isNaN(a) ? '—' : Math.round(a <= 1 ? a * 100 : a) + '%'; }
function secReport(box, g) {
  load(box, g, '/api/admin/report', function (d) {
    var cov = d.coverage || {};
    box.appendChild(h('div', null, h('p', null, '题库覆盖：已做过 ' + (cov.covered || 0) + ' / ' + (cov.total || 0) + ' 题'),
      h('h3', null, '按科目'), table(['科目', '题数', '作答', '答对', '答错', '已掌握', '正确率'], (d.subjects || []).map(function (s) {
        return [s.subject || '未分类', s.total, s.answered, s.correct, s.wrong, s.mastered, pct(s.accuracy)];
      })),
      h('h3', null, '按题库'), table(['题库', '题数', '做过', '作答', '答对', '答错', '正确率'], (d.banks || []).map(function (b) {
        return [b.bank || '未命名', b.total, b.covered, b.answered, b.correct, b.wrong, pct(b.accuracy)];
      })),
      h('h3', null, '最近每天'), table(['日期', '作答', '答对', '使用（分钟）', '闪卡'], (d.days || []).map(function (x) {
        return [x.label || x.date, x.answered, x.correct, x.usedMinutes, x.flashcards];
      }))));
  });
}

function secReviews(box, g) {
  load(box, g, '/api/admin/reviews', function (d) {
    var items = d.items || [];
    if (!items.length) return box.appendChild(h('p', { class: 'muted' }, '没有待批改的答案。'));
    items.forEach(function (it) {
      var q = it.question || {}, inp = it.input || {}, m = msgEl(), ref = q.modelAnswer || (q.answers || []).join(' / ');
      var score = numIn('', { min: 0, max: 100, placeholder: '0–100' }), fb = h('textarea', { rows: 2, placeholder: '评语（孩子会看到）' });
      box.appendChild(h('div', { class: 'card' },
        h('div', { class: 'small muted' }, [q.subject, q.type, fmtTime(it.createdAt)].filter(Boolean).join(' · ')),
        h('p', null, h('strong', null, q.q || '')),
        ref ? h('p', { class: 'small muted' }, '参考答案：' + ref) : null,
        h('p', null, '孩子的答案：' + (inp.text || '（没有文字）')),
        inp.drawing ? h('img', { src: inp.drawing, alt: '手写答案', style: 'max-height:320px;background:#fff' }) : null,
        it.feedback ? h('p', { class: 'small' }, 'AI 备注：' + it.feedback) : null,
        h('div', { class: 'row' }, '分数', score, btn('提交批改', function () {
          var s = parseFloat(score.value);
          if (isNaN(s) || s < 0 || s > 100) return say(m, '分数需要为 0–100', true);
          act(m, post('/api/admin/reviews/grade', { id: it.id, score: s, feedback: fb.value.trim() }), '已批改')
            .then(function () { score.disabled = fb.disabled = true; }, noop);
        }, 'primary')), fb, m));
    });
  });
}

function secGrading(box, g) {
  section(box, g, '/api/admin/grading', function (d, body, m, show) {
    var s = d.settings || d, P = d.providers || [], pIdx = -1;
    P.forEach(function (p, i) { if (pIdx < 0 && p.baseUrl && p.baseUrl === s.endpoint) pIdx = i; });
    var f1 = form([['mode', '批改方式', [['manual', '家长批改'], ['', 'AI 批改']], 'manual']], s);
    var f2 = form([['endpoint', '接口地址', 't', '', s.chatUrl ? '实际请求：' + s.chatUrl : ''], ['model', '模型', 't', ''],
      ['apiKey', 'API 密钥', 'p', '', s.hasKey ? '已保存密钥' : '还没有保存密钥'], ['clearKey', '清除已保存的密钥', 'c', false],
      ['vision', '模型能看图（批改手写和图片答案）', 'c', false], ['passScore', '及格分（1–100）', 'n', 60]], s);
    var prov = select([['-1', '（选择服务商自动填写）']].concat(P.map(function (p, i) {
      return [i, p.name || p.baseUrl || p.note || '服务商 ' + (i + 1)];
    })), pIdx);
    var note = h('div', { class: 'small muted' }), dl = h('datalist', { id: 'modelList' }), models = h('div', { class: 'small muted' });
    f2.inp.model.setAttribute('list', 'modelList');
    function showNote() {
      var p = P[prov.value];
      note.textContent = p ? [p.note, p.keyUrl ? '申请密钥：' + p.keyUrl : ''].filter(Boolean).join('　') : '';
    }
    prov.addEventListener('change', function () {
      var p = P[prov.value];
      if (p) { f2.inp.endpoint.value = p.baseUrl || ''; f2.inp.model.value = (f2.inp.vision.checked && p.visionModel) || p.model || ''; }
      showNote();
    });
    showNote();
    function val() { return extend(f1.val(), f2.val()); }
    body.appendChild(h('div', null, f1.el, field('服务商', prov), note, f2.el, dl, models, h('div', { class: 'row' },
      btn('保存', function () { act(m, post('/api/admin/grading', val()), '已保存').then(function (r) { show({ settings: r.settings || r, providers: P }); }, noop); }, 'primary'),
      btn('测试', function () { act(m, post('/api/admin/grading/test', val()), function (r) { return r.message || '测试成功'; }).then(null, noop); }),
      btn('获取模型', function () {
        act(m, post('/api/admin/grading/models', val()), function (r) {
          var items = r.items || [];
          clear(dl);
          items.forEach(function (x) { dl.appendChild(h('option', { value: String(x) })); });
          models.textContent = items.length ? '可用模型：' + items.join('、') : '';
          return r.message || '找到 ' + items.length + ' 个模型';
        }).then(null, noop);
      }))));
  });
}

function secGenerate(box) {
  var m = msgEl(), out = h('div');
  var TYPES = [['single', '单选'], ['multiple', '多选'], ['boolean', '判断'], ['text', '填空'], ['subjective', '主观题']];
  var types = TYPES.map(function (t) { return check(t[1], t[0] === 'single'); });
  var f = form([['topic', '主题', 't'], ['subject', '科目', 't'], ['level', '年级', 't'], ['count', '题数（1–20）', 'n', 5],
    ['difficulty', '难度', 't', '', '例如：简单 / 中等 / 困难'], ['extra', '补充要求（可不填）', 't'],
    ['fromWrongBook', '参考错题本出题', 'c', false], ['skipDuplicates', '跳过与题库重复的题', 'c', true]], {});
  function showDrafts(r) {
    var items = r.items || [], sm = msgEl();
    var boxes = items.map(function (it) {
      var x = check('', true);
      out.appendChild(h('div', { class: 'card' }, h('label', { class: 'row' }, x.input, h('strong', null, it.q || it.question || it.stem || '（草稿）')),
        h('pre', null, JSON.stringify(it))));
      return x.input;
    });
    if (items.length) out.appendChild(h('div', null, btn('保存所选', function () {
      var chosen = items.filter(function (it, i) { return boxes[i].checked; });
      if (!chosen.length) return say(sm, '没有选中的题', true);
      act(sm, post('/api/admin/questions/import', { items: chosen }), function (x) { return '已保存 ' + x.imported + ' 题，题库共 ' + x.count + ' 题'; }).then(null, noop);
    }, 'primary'), sm));
  }
  clear(box).appendChild(h('div', null, h('p', { class: 'small muted' }, '需要先在「AI 设置」里配置好接口。'), f.el,
    h('div', { class: 'row' }, '题型：', types.map(function (t) { return t.el; })),
    btn('生成', function () {
      var b = f.val();
      b.count = Math.max(1, Math.min(20, Math.round(b.count) || 5));
      b.types = TYPES.filter(function (t, i) { return types[i].input.checked; }).map(function (t) { return t[0]; });
      if (!b.types.length) return say(m, '请至少选择一种题型', true);
      if (!b.topic && !b.fromWrongBook) return say(m, '请填写主题', true);
      clear(out);
      act(m, post('/api/admin/questions/generate', b), function (r) {
        var ws = r.weakSamples;
        return '生成了 ' + (r.items || []).length + ' 道题' + (r.duplicates ? '，跳过重复 ' + r.duplicates + ' 道' : '') +
          (r.fromWrongBook ? '，参考了 ' + (Array.isArray(ws) ? ws.length : ws || 0) + ' 道错题' : '');
      }).then(showDrafts, noop);
      say(m, '正在生成，可能需要一两分钟…');
    }, 'primary'), m, out));
}

function secSpeech(box, g) {
  section(box, g, '/api/admin/speech', function (d, body, m, show) {
    var s = d.settings || {}, st = d.status || {}, probe = h('div');
    var f = form([['endpoint', '接口地址', 't'], ['model', '模型', 't'], ['voice', '音色', 't'], ['apiKey', 'API 密钥', 'p']], s);
    body.appendChild(h('div', null, h('h3', null, '在线朗读（可选）'), h('p', { class: 'small muted' }, '不填时使用电视自带的系统语音。'), f.el,
      btn('保存', function () { act(m, post('/api/admin/speech', f.val()), '已保存').then(show, noop); }, 'primary'),
      h('h3', null, '当前状态'), kv(Object.keys(st).map(function (k) { return [k, st[k]]; })),
      h('h3', null, '系统语音'),
      btn('检测系统语音', function () {
        act(m, post('/api/admin/speech/probe', { language: 'zh-CN' }), '检测完成').then(function (r) {
          var p = r.probe || {};
          clear(probe).appendChild(kv([['语音引擎', p.engine], ['语言', p.language], ['可用', yn(p.ok)], ['语言状态', p.langStatus], ['提示', p.hint]]));
          probe.appendChild(h('ul', null, (r.engines || []).map(function (e) {
            return h('li', null, (e.label || e.name) + (e.label && e.name ? '（' + e.name + '）' : '') + (e.default ? ' · 默认' : ''));
          })));
        }, noop);
      }),
      btn('安装语音数据', function () {
        act(m, post('/api/admin/speech/install-voice'), function (r) { return r.ok ? '已在电视上打开语音数据安装' : '无法打开语音数据安装'; }).then(null, noop);
      }), probe));
  });
}

function secUpdate(box, g) {
  section(box, g, '/api/admin/update', function (d, body, m, show) {
    var f = form([['api', '检查地址', 't'], ['mirrors', '镜像地址', 'l', [], '每行一个']], d);
    body.appendChild(h('div', null,
      kv([['当前版本', d.current], ['最新版本', d.latest], ['有新版本', yn(d.hasUpdate)], ['更新说明', d.notes], ['下载地址', d.url],
        ['上次检查', fmtTime(d.checkedAt)], ['正在检查', yn(d.checking)], ['上次下载来源', d.lastDownloadSource],
        ['可以安装', yn(d.canInstall)], d.installError ? ['安装错误', d.installError] : null]),
      (d.log || []).length ? h('ul', { class: 'small' }, d.log.map(function (l) { return h('li', null, (l.source ? l.source + '：' : '') + (l.message || '')); })) : null,
      btn(d.checking ? '正在检查…' : '立即检查', function () { act(m, post('/api/admin/update/check'), '已开始检查').then(show, noop); }, 'primary'),
      h('h3', null, '更新来源'), f.el,
      btn('保存', function () { act(m, post('/api/admin/update', f.val()), '已保存').then(show, noop); })));
    if (d.checking) timers.push(setTimeout(function () {
      if (g === gen) api('GET', '/api/admin/update').then(function (r) { if (g === gen) show(r); }, function (e) { if (g === gen) say(m, e.message, true); });
    }, 2000));
  });
}

function secCrash(box, g) {
  section(box, g, '/api/admin/crash', function (d, body, m, show) {
    var f = form([['endpoint', '上报地址', 't'], ['token', '上报令牌', 't'], ['consent', '同意上传崩溃报告', 'c', false],
      ['bugly', '同时使用第三方崩溃统计服务', 'c', false]], d);
    body.appendChild(h('div', null, f.el, btn('保存', function () { act(m, post('/api/admin/crash', f.val()), '已保存').then(show, noop); }, 'primary')));
  });
}

function secIntegration(box, g) {
  var P = '/api/admin/integration', tokenBox = h('div');
  section(box, g, P, function (d, body, m, show) {
    var rd = check('读取权限', true), ctl = check('控制权限', false), lan = parseJ(callN('lanInfo'));
    var host = /^(127\.|localhost$)/.test(location.hostname) ? (lan && lan.addresses && lan.addresses[0] || '<设备IP>') : location.hostname;
    body.appendChild(h('div', null,
      toggle('启用集成接口', 'enabled', d.enabled, P, m, show), toggle('允许读取状态', 'read', d.read, P, m, show),
      toggle('允许远程控制', 'control', d.control, P, m, show),
      kv([['已签发令牌', yn(d.hasToken)], ['签发时间', fmtTime(d.createdAt)]]),
      d.hint ? h('p', { class: 'small muted' }, d.hint) : null,
      h('h3', null, '令牌'),
      h('div', { class: 'row' }, rd.el, ctl.el, btn('签发新令牌', function () {
        act(m, post(P + '/issue', { read: rd.input.checked, control: ctl.input.checked }), '已签发').then(function (r) {
          show(r.state || d);
          clear(tokenBox).appendChild(h('div', { class: 'card' }, h('p', null, '新令牌（只显示这一次，请立即保存）：'),
            h('div', { class: 'token' }, r.token || ''),
            nat('copyText') ? btn('复制', function () { toast(callN('copyText', r.token) ? '已复制' : '复制失败'); }) : null));
        }, noop);
      }, 'primary'), confirmBtn('吊销', function () {
        act(m, post(P + '/revoke'), '已吊销').then(function (r) { clear(tokenBox); show(r.state || r); }, noop);
      })), tokenBox,
      h('h3', null, '用法'), h('pre', null, 'curl -H "Authorization: Bearer <令牌>" http://' + host + ':8099/api/integration/status')));
  });
}

function secHolidays(box, g) {
  section(box, g, '/api/admin/holidays', function (d, body, m, show) {
    var year = numIn(d.year || new Date().getFullYear(), { min: 2000, max: 2100 });
    var dates = d.dates || {}, keys = Object.keys(dates).sort();
    body.appendChild(h('div', null, h('p', { class: 'small muted' }, '节假日按周六处理（就寝时段用周六的设置）。'),
      kv([['年份', d.year || '—'], ['天数', d.count != null ? d.count : keys.length], ['获取时间', fmtTime(d.fetchedAt)], ['来源', d.source]]),
      h('div', { class: 'row' }, year, btn('获取', function () {
        act(m, post('/api/admin/holidays/fetch', { year: parseInt(year.value, 10) || new Date().getFullYear() }), '已获取').then(show, noop);
      }, 'primary')),
      keys.length ? table(['日期', '名称'], keys.map(function (k) { return [k, dates[k]]; })) : h('p', { class: 'muted' }, '还没有节假日数据。')));
  });
}

/* ---------- start ---------- */

(function () {
  var info = parseJ(callN('deviceInfo'));
  var mq = W.matchMedia && W.matchMedia('(prefers-color-scheme: dark)');
  if ((info && info.night) || (mq && mq.matches)) document.documentElement.className = 'dark';
})();
W.addEventListener('hashchange', route);
route();
