// Requests to the phone, with the parameters as it reads them. Each page defines T (its texts)
// and reload() (what to show again after a change).
function enc(s) {
  return encodeURIComponent(s.replace(/\+/g, '[plus]').replace(/&/g, '[and]').replace(/%/g, '[perc]'));
}
function info(text) {
  document.getElementById('info').textContent = text;
}
function ask(query, done, body) {
  var x = new XMLHttpRequest();
  x.open(body ? 'POST' : 'GET', body ? '/' : '/?' + query);
  if (body) x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
  x.onload = function () { done(x.responseText); };
  x.onerror = function () { info(T.lost); };
  x.send(body || null);
}
function sendSMS(numbers, text, draft, done) {
  var list = numbers.split(/[,;|]/).map(function (n) { return n.trim(); })
      .filter(function (n) { return n.length > 1; });
  if (!list.length || !text) { info(T.compose); return; }
  info(T.sending);
  ask('', function (answer) {
    info(answer == '1' ? T.sent : T.error);
    if (answer == '1') done();
  }, 'numbers=' + enc(list.join('|')) + '&text=' + enc(text) + (draft ? '&draft=1' : ''));
}
function delMessage(id) {
  if (confirm(T.del)) ask('delete=' + id, function (a) { if (a != '1') info(T.error); reload(); });
  return false;
}
function delThread(tid) {
  if (confirm(T.delThread)) ask('deleteThread=' + tid, function (a) { if (a != '1') info(T.error); reload(); });
  return false;
}
