// Stand-in for the app's Parse backend and for the host of its binary danger database file, run on
// this machine for development and tests: the real parse-server (PostgreSQL) with cloud code
// written from the app's calls, and beside it /antiradar-base/v13/export.bin built from the stored
// dangers. Started and stopped by server.sh.
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const settings = require('./settings');
const schema = require('./schema');
const exportBin = require('./export-bin');

async function main() {
  const parseServer = new ParseServer({
    appId: settings.appId,
    clientKey: settings.clientKey,
    masterKey: settings.masterKey,
    serverURL: settings.serverURL,
    publicServerURL: settings.serverURL,
    databaseURI: settings.databaseURI,
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    filesAdapter: new FSFilesAdapter(),
    schema: { definitions: schema, lockSchemas: false, strict: false },
    appName: 'Antiradar (local)',
    logLevel: 'warn',
    passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
    // Password reset mails go to the server log: there is no mail server here.
    emailAdapter: { sendMail: async (mail) => console.log('mail to ' + mail.to + ': ' + mail.text) },
  });
  await parseServer.start();

  const app = express();
  // parse-server answers a reset for an unknown address with OBJECT_NOT_FOUND (101); the app
  // (ForgetPasswordActivity) looks for EMAIL_NOT_FOUND (205).
  app.use('/parse/requestPasswordReset', (req, res, next) => {
    const json = res.json.bind(res);
    res.json = (body) => json(body && body.code === 101 ? { ...body, code: 205 } : body);
    next();
  });
  app.use('/parse', parseServer.app);
  // The achievement grade image that seed/seed.json names.
  app.use('/images', express.static(path.join(__dirname, 'images')));
  // HEAD is answered by the GET route (Express sends headers only).
  app.get(['/antiradar-base/v13/export.bin', '/antiradar-dev-base/v13/export.bin'], exportBin.route);
  app.listen(settings.port, '127.0.0.1', () => console.log('stand-in server on ' + settings.serverURL));
}

main().catch((error) => {
  console.error(error);
  process.exit(1);
});
