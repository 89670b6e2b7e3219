// Takes the two ports that the app posts after each load: file export and keep-screen-on.
'use strict';
let exportPort = null;
let screenPort = null;
const replies = { saved: 'ذخیره شد.', cancelled: 'لغو شد.', error: 'خطا در ذخیرهٔ فایل.' };
const status = (text) => { document.getElementById('export-status').textContent = text; };

window.addEventListener('message', (event) => {
  if (event.ports.length !== 1) return;
  if (event.data === 'khorram-android-export') {
    exportPort = event.ports[0];
    exportPort.onmessage = (reply) => status(replies[reply.data] || reply.data);
  } else if (event.data === 'khorram-lesson-screen') {
    screenPort = event.ports[0];
  }
});

document.getElementById('export-form').addEventListener('submit', (event) => {
  event.preventDefault();
  if (!exportPort) { status('ذخیره در دسترس نیست.'); return; }
  const [name, type] = document.getElementById('export-kind').value.split('|');
  const bytes = new TextEncoder().encode(document.getElementById('export-content').value);
  exportPort.postMessage(JSON.stringify({ action: 'start', name, type, size: bytes.length }));
  // 49152 bytes make exactly 65536 Base64 characters, the app's chunk limit.
  for (let i = 0; i < bytes.length; i += 49152) {
    let binary = '';
    for (const b of bytes.subarray(i, i + 49152)) binary += String.fromCharCode(b);
    exportPort.postMessage(JSON.stringify({ action: 'chunk', data: btoa(binary) }));
  }
  exportPort.postMessage(JSON.stringify({ action: 'finish' }));
});

document.getElementById('keep-screen').addEventListener('change', (event) => {
  if (screenPort) screenPort.postMessage(event.target.checked ? 'keep' : 'release');
});
