// Loads seed/seed.json into the stand-in server once (skipped when its test user exists): the
// test user, Parse Config values, the achievement schemes and regions, and a few dangers.
const Parse = require('parse/node');
const settings = require('./settings');
const seed = require('./seed/seed.json');

const M = { useMasterKey: true };

async function main() {
  Parse.initialize(settings.appId, undefined, settings.masterKey);
  Parse.serverURL = settings.serverURL;
  if (await new Parse.Query(Parse.User).equalTo('username', seed.user.username).first(M)) {
    return;
  }
  await Parse.Config.save(seed.config);
  for (const className of ['AchievementScoreScheme', 'AchievementGradeScheme', 'AchievementRegion']) {
    await Parse.Object.saveAll([].concat(seed[className]).map((row) => new Parse.Object(className, row)), M);
  }

  const dangers = {};
  for (const { key, pair, lat, lon, ...fields } of seed.dangers) {
    dangers[key] = new Parse.Object('Danger', { ...fields, location: new Parse.GeoPoint(lat, lon) });
  }
  await Parse.Object.saveAll(Object.values(dangers), M);
  // The two ends of an average-speed section name each other.
  const pairs = seed.dangers.filter((d) => d.pair);
  pairs.forEach((d) => dangers[d.key].set('averageSpeedRelation', dangers[d.pair].id));
  await Parse.Object.saveAll(pairs.map((d) => dangers[d.key]), M);

  const { trusted, moderator, ...userFields } = seed.user;
  const user = await new Parse.User(userFields).save(null, M);
  const info = await new Parse.Query('UserInfo').equalTo('uuid', user.id).first(M);
  await info.save({ trusted, moderator }, M);
  console.log('seed loaded: ' + seed.dangers.length + ' dangers, user ' + seed.user.username);
}

main().catch((error) => {
  console.error('seed failed:', error);
  process.exit(1);
});
