/* Shared script of every page: sends the JWT (header jws) and x-requested-with, posts form fields,
   draws a table from columns/data or a message from status/message. */
var platform = {
    jws: function () {
        return localStorage.getItem('jws') || '';
    },
    // POST fields (object, FormData or form element) and return the JSON answer
    post: function (url, fields) {
        var body = fields instanceof HTMLFormElement ? new FormData(fields) : fields;
        if (body && !(body instanceof FormData)) {
            body = new URLSearchParams(body);
        }
        return fetch(url, {
            method: 'POST', body: body,
            headers: {'jws': platform.jws(), 'x-requested-with': 'XMLHttpRequest'}
        }).then(function (r) {
            return r.json();
        }).then(function (json) {
            if (json.status === 700 || json.status === 701) {
                (window.top || window).location.href = '/page/login';
            }
            return json;
        });
    },
    fields: function (form) {
        var o = {};
        new FormData(form).forEach(function (v, k) {
            o[k] = v;
        });
        return o;
    },
    text: function (v) {
        return v === null || v === undefined ? '' : (typeof v === 'object' ? JSON.stringify(v) : String(v));
    },
    // draws json into the element: a message when status is not 0, else a table of data
    draw: function (el, json, columns) {
        el.innerHTML = '';
        if (json.message || json.status) {
            var p = document.createElement('p');
            p.className = 'message';
            p.textContent = (json.status ? '[' + json.status + '] ' : '') + (json.message || '');
            el.appendChild(p);
        }
        var rows = json.data;
        if (rows && !Array.isArray(rows)) {
            rows = [rows];
        }
        if (!rows || !rows.length) {
            return;
        }
        columns = columns || json.columns;
        if (!columns || !columns.length) {
            columns = Object.keys(rows[0]).map(function (k) {
                return {data: k, title: k};
            });
        }
        var table = document.createElement('table');
        table.border = 1;
        var head = table.insertRow();
        columns.forEach(function (c) {
            var th = document.createElement('th');
            th.textContent = c.title || c.data;
            head.appendChild(th);
        });
        rows.forEach(function (row) {
            var tr = table.insertRow();
            columns.forEach(function (c) {
                var td = tr.insertCell();
                if (c.render) {
                    td.appendChild(c.render(row));
                } else {
                    td.textContent = platform.text(row[c.data]);
                }
            });
        });
        el.appendChild(table);
    },
    // DataTables server-side paging: draw, start, length, search[value] plus the form's fields
    pageTable: function (el, url, form, columns, length) {
        var state = {start: 0, length: length || 10};
        var load = function () {
            var fields = form ? platform.fields(form) : {};
            fields.draw = 1;
            fields.start = state.start;
            fields.length = state.length;
            fields['search[value]'] = fields.q || '';
            return platform.post(url, fields).then(function (json) {
                platform.draw(el, json, columns);
                var total = json.recordsTotal || 0;
                var nav = document.createElement('p');
                nav.textContent = '共 ' + total + ' 条，第 ' + (Math.floor(state.start / state.length) + 1) + ' 页 ';
                [['上一页', -1], ['下一页', 1]].forEach(function (b) {
                    var button = document.createElement('button');
                    button.type = 'button';
                    button.textContent = b[0];
                    var next = state.start + b[1] * state.length;
                    button.disabled = next < 0 || next >= total;
                    button.onclick = function () {
                        state.start = next;
                        load();
                    };
                    nav.appendChild(button);
                });
                el.appendChild(nav);
                return json;
            });
        };
        if (form) {
            form.onsubmit = function (e) {
                e.preventDefault();
                state.start = 0;
                load();
            };
        }
        state.reload = load;
        load();
        return state;
    },
    // a form whose answer is drawn into the element
    bind: function (form, url, el, columns) {
        form.onsubmit = function (e) {
            e.preventDefault();
            platform.post(url, form).then(function (json) {
                platform.draw(el, json, columns);
            });
        };
    },
    link: function (text, onclick) {
        var a = document.createElement('a');
        a.href = '#';
        a.textContent = text;
        a.onclick = function (e) {
            e.preventDefault();
            onclick();
        };
        return a;
    }
};
