// Cloud code of the stand-in Parse backend: the functions the app calls, written from their callers,
// each working on the stored classes. "uuid" is the app's Account uuid (the user's objectId when
// logged in, else the device id).
const exportBin = require('../export-bin');

const M = { useMasterKey: true };
const LEADERS_COUNT = 10;

function first(className, key, value) {
  return new Parse.Query(className).equalTo(key, value).first(M);
}

function findAll(className, key, value) {
  return new Parse.Query(className).equalTo(key, value).limit(100000).find(M);
}

async function getDanger(id) {
  const danger = await new Parse.Query('Danger').get(id, M).catch(() => null);
  if (!danger || danger.get('deleted')) {
    throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'No danger ' + id);
  }
  return danger;
}

async function userInfoForUser(user) {
  let info = await first('UserInfo', 'uuid', user.id);
  if (!info) {
    info = new Parse.Object('UserInfo', { user, uuid: user.id, dangersCount: 0, trusted: false,
      moderator: false, followedUsers: [], followers: [] });
    await info.save(null, M);
  }
  return info;
}

async function updateDangersCount(uuid) {
  const info = uuid && await first('UserInfo', 'uuid', uuid);
  if (info) {
    const count = await new Parse.Query('Danger').equalTo('uuid', uuid).notEqualTo('deleted', true).count(M);
    await info.save({ dangersCount: count }, M);
  }
}

function score(progress, scheme) {
  const km = (key) => Math.trunc((progress.get(key) || 0) / 1000);
  const weight = (key) => (scheme && scheme.get(key)) || 0;
  return km('foregroundDistance') * weight('foregroundKilometerWeight')
      + km('backgroundDistance') * weight('backgroundKilometerWeight')
      + km('transferredDistance') * weight('transferredKilometerWeight')
      + (progress.get('voteCount') || 0) * weight('voteWeight')
      + (progress.get('mobileDangerConfirmationCount') || 0) * weight('mobileDangerConfirmationWeight')
      + (progress.get('isUpgraded') ? weight('upgradePointCount') : 0);
}

Parse.Cloud.afterSave(Parse.User, async ({ object }) => {
  await userInfoForUser(object);
});

// A new danger counts as confirmed when it is added.
Parse.Cloud.beforeSave('Danger', ({ object, original }) => {
  if (!original && !object.get('lastConfirmationDate')) {
    object.set('lastConfirmationDate', new Date());
  }
});

Parse.Cloud.afterSave('Danger', async ({ object, original }) => {
  exportBin.invalidate();
  await updateDangersCount(object.get('uuid'));
  if (original && original.get('uuid') !== object.get('uuid')) {
    await updateDangersCount(original.get('uuid'));
  }
});

Parse.Cloud.afterDelete('Danger', async ({ object }) => {
  exportBin.invalidate();
  await updateDangersCount(object.get('uuid'));
});

// Dangers within `radius` km of lat/lon, nearest first, one page of `count` after `skip`.
Parse.Cloud.define('dangers_request', async ({ params }) => {
  const query = new Parse.Query('Danger')
      .withinKilometers('location', new Parse.GeoPoint(params.lat, params.lon), params.radius)
      .notEqualTo('deleted', true)
      .skip(params.skip || 0)
      .limit(params.count || 1000);
  if (params.exceptUUID) {
    query.notEqualTo('uuid', params.exceptUUID);
  }
  return query.find(M);
});

// vote 1 confirms the danger, 0 denies it. recordOnly (an undo sends the opposite vote so) moves
// the rating back without a new confirmation or denial date.
Parse.Cloud.define('vote', async ({ params }) => {
  const danger = await getDanger(params.dangerid);
  const up = Number(params.vote) === 1;
  danger.increment('rating', up ? 1 : -1);
  if (!params.recordOnly) {
    danger.set(up ? 'lastConfirmationDate' : 'lastDenialDate', new Date(params.vote_date || Date.now()));
  }
  await danger.save(null, M);
  return danger.get('rating');
});

// A trial check: this stand-in never grants a trial.
Parse.Cloud.define('check_trial', async () => ({ active: false, remain: 0 }));

// After a login: the device's own records (dangers, likes, speed limits) follow the account.
Parse.Cloud.define('bind_uuid', async ({ params, user }) => {
  if (!user) {
    throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Login required');
  }
  await userInfoForUser(user);
  if (params.uuid && params.uuid !== user.id) {
    for (const className of ['Danger', 'LikeRecord', 'UserDangerSpeedLimitCorrection']) {
      const rows = await findAll(className, 'uuid', params.uuid);
      rows.forEach((row) => row.set('uuid', user.id));
      await Parse.Object.saveAll(rows, M);
    }
  }
  await updateDangersCount(user.id);
  return true;
});

// The uuid's progress row (created empty on first request); the app adds to it and saves it back.
Parse.Cloud.define('request_achievement_progress', async ({ params }) => {
  let progress = await first('AchievementProgress', 'uuid', params.uuid);
  if (!progress) {
    const info = await first('UserInfo', 'uuid', params.uuid);
    progress = new Parse.Object('AchievementProgress', { uuid: params.uuid });
    if (info) progress.set('userInfo', info);
    await progress.save(null, M);
  }
  return progress;
});

// The best accounts by score (world, or one region), and the uuid's 1-based place among all.
Parse.Cloud.define('leaderboard_request', async ({ params }) => {
  const scheme = await new Parse.Query('AchievementScoreScheme').first(M);
  const query = new Parse.Query('AchievementProgress').exists('userInfo').include('userInfo.user').limit(100000);
  if (params.region) {
    query.equalTo('region', params.region);
  }
  const rows = (await query.find(M)).filter((row) => row.get('userInfo').get('user'));
  rows.sort((a, b) => score(b, scheme) - score(a, scheme));
  const index = rows.findIndex((row) => row.get('uuid') === params.uuid);
  return { leaders: rows.slice(0, LEADERS_COUNT), userPosition: (index < 0 ? rows.length : index) + 1 };
});

// The account's own speed limit for a danger; the newer actualDate wins. Answers the stored value.
Parse.Cloud.define('save_user_danger_speed_limit', async ({ params }) => {
  const rows = await new Parse.Query('UserDangerSpeedLimitCorrection')
      .equalTo('uuid', params.uuid).equalTo('dangerId', params.dangerId).find(M);
  const record = rows[0] || new Parse.Object('UserDangerSpeedLimitCorrection', { uuid: params.uuid, dangerId: params.dangerId });
  const actualDate = new Date(params.actualDate || Date.now());
  if (!record.get('actualDate') || record.get('actualDate') <= actualDate) {
    await record.save({ value: params.value, actualDate }, M);
  }
  return record.get('value');
});

// A trusted account sets a danger's speed limit (and periods) for everyone.
Parse.Cloud.define('edit_speed_limit', async ({ params }) => {
  const info = await first('UserInfo', 'uuid', params.uuid);
  if (!info || !info.get('trusted')) {
    throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'Not a trusted user');
  }
  const danger = await getDanger(params.dangerId);
  danger.set('speed_limit', params.speedLimit);
  if (params.periods) {
    danger.set('periods', params.periods);
  }
  await danger.save(null, M);
  return true;
});

Parse.Cloud.define('update_like', async ({ params }) => {
  const record = await new Parse.Query('LikeRecord').equalTo('uuid', params.uuid).equalTo('dangerId', params.dangerId).first(M)
      || new Parse.Object('LikeRecord', { uuid: params.uuid, dangerId: params.dangerId });
  await record.save({ value: params.value === true }, M);
  return true;
});

Parse.Cloud.define('remove_like', async ({ params }) => {
  const rows = await new Parse.Query('LikeRecord').equalTo('uuid', params.uuid).equalTo('dangerId', params.dangerId).find(M);
  await Parse.Object.destroyAll(rows, M);
  return true;
});
