// Local test values of the stand-in server (see README). The app reads the same URL, app id and
// client key from its manifest meta-data; the master key stays on this machine.
module.exports = {
  port: 1337,
  appId: 'antiradar-local',
  clientKey: 'antiradar-local-client-key',
  masterKey: 'antiradar-local-master-key',
  serverURL: 'http://127.0.0.1:1337/parse',
  databaseURI: 'postgres://antiradar:antiradar@127.0.0.1:5433/antiradar',
};
