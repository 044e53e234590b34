// The app's backend on this machine (a stand-in for the hosted Parse service): the real parse-server
// on PostgreSQL, mounted at /parse, with a push stand-in in front of /parse/push.
// Push delivery to phones commands other machines, so it is not rebuilt: the stand-in records each
// POST /parse/push and answers as parse-server does; GET /push-log returns the records.
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('parse-server-fs-adapter');

const port = Number(process.env.PARSE_PORT || 1337);
const pushes = [];
const app = express();

app.post('/parse/push', express.json({ type: () => true }), (req, res) => {
  pushes.push({ at: new Date().toISOString(), body: req.body });
  res.json({ result: true });
});
app.get('/push-log', (req, res) => res.json(pushes));

async function main() {
  const server = new ParseServer({
    databaseURI: process.env.DATABASE_URI,
    appId: 'proxsocial',
    clientKey: 'proxsocial-client-key',
    masterKey: 'proxsocial-master-key',
    serverURL: `http://127.0.0.1:${port}/parse`,
    allowClientClassCreation: true,
    enforcePrivateUsers: false,
    filesAdapter: new FSFilesAdapter({ filesSubDirectory: process.env.FILES_DIR || 'files' }),
    logLevel: 'error',
  });
  await server.start();
  app.use('/parse', server.app);
  app.listen(port, '127.0.0.1', () => console.log(`parse-server on http://127.0.0.1:${port}/parse`));
}

main().catch((e) => { console.error(e); process.exit(1); });
