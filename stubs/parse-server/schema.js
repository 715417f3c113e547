// Classes of the stand-in Parse backend, with the keys the app reads and writes, and class-level
// permissions that let the app's own queries and saves through; everything else goes through
// cloud code (master key).
const all = { '*': true };
const none = {};
const clp = (find, create, update, del) => ({ find, count: find, get: find, create, update, delete: del,
  addField: create === all || update === all ? all : none, protectedFields: { '*': [] } });
const OPEN = clp(all, all, all, all);
const READ_ONLY = clp(all, none, none, none);
const CREATE_ONLY = clp(none, all, none, none);

const types = (object) => Object.fromEntries(Object.entries(object).map(([name, type]) =>
  [name, typeof type === 'string' ? { type } : type]));
const pointer = (targetClass) => ({ type: 'Pointer', targetClass });
const progressFields = { foregroundDistance: 'Number', backgroundDistance: 'Number', transferredDistance: 'Number',
  voteCount: 'Number', mobileDangerConfirmationCount: 'Number', isUpgraded: 'Boolean', region: 'Number' };

module.exports = [
  // The purchase records the app keeps on the account (AccountPurchaseProvider); web purchases are added here.
  { className: '_User', classLevelPermissions: OPEN, fields: types({ purchaseProducts: 'Array', purchaseDevices: 'Array' }) },
  { className: 'Danger', classLevelPermissions: OPEN, fields: types({
    type: 'Number', location: 'GeoPoint', directionType: 'Number', direction: 'Number', speed_limit: 'Number',
    averageSpeedLimit: 'Number', averageSpeedRelation: 'String', rating: 'Number', rarityClass: 'Number',
    shotType: 'Number', cameraModel: 'String', flags: 'Number', regular: 'Boolean', periods: 'Array',
    lastConfirmationDate: 'Date', lastDenialDate: 'Date', uuid: 'String', description: 'String',
    speedWhenAdded: 'Number', placedAtUserDefinedLocation: 'Boolean', deleted: 'Boolean' }) },
  { className: 'UserInfo', classLevelPermissions: READ_ONLY, fields: types({
    user: pointer('_User'), uuid: 'String', dangersCount: 'Number', trusted: 'Boolean', moderator: 'Boolean',
    followedUsers: 'Array', followers: 'Array' }) },
  { className: 'LikeRecord', classLevelPermissions: READ_ONLY, fields: types({
    uuid: 'String', dangerId: 'String', value: 'Boolean' }) },
  { className: 'UserDangerSpeedLimitCorrection', classLevelPermissions: READ_ONLY, fields: types({
    uuid: 'String', dangerId: 'String', value: 'Number', actualDate: 'Date' }) },
  { className: 'SpeedLimitCorrection', classLevelPermissions: CREATE_ONLY, fields: types({
    userID: 'String', dangerID: 'String', newSpeedLimit: 'Number', periodIndex: 'Number' }) },
  { className: 'Log', classLevelPermissions: CREATE_ONLY, fields: types({
    danger: pointer('Danger'), user: pointer('UserInfo'), type: 'Number', editedParameters: 'Array' }) },
  { className: 'AchievementScoreScheme', classLevelPermissions: READ_ONLY, fields: types({
    foregroundKilometerWeight: 'Number', backgroundKilometerWeight: 'Number', transferredKilometerWeight: 'Number',
    voteWeight: 'Number', mobileDangerConfirmationWeight: 'Number', upgradePointCount: 'Number' }) },
  { className: 'AchievementGradeScheme', classLevelPermissions: READ_ONLY, fields: types({
    distanceEntries: 'Array', mobileDangerConfirmationEntries: 'Array', upgradeEntry: 'Object' }) },
  { className: 'AchievementRegion', classLevelPermissions: READ_ONLY, fields: types({
    code: 'Number', localizableTitle: 'Object' }) },
  // The progress row that request_achievement_progress hands out; the app saves it back.
  { className: 'AchievementProgress', classLevelPermissions: clp(all, none, all, none), fields: types({
    uuid: 'String', userInfo: pointer('UserInfo'), ...progressFields }) },
  { className: 'Claim', classLevelPermissions: CREATE_ONLY, fields: types({
    danger: pointer('Danger'), uuid: 'String', text: 'String', tag: 'String' }) },
  { className: 'Trip', classLevelPermissions: CREATE_ONLY, fields: types({ file: 'File' }) },
];
