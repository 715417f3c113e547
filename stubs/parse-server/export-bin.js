// The binary danger database file of the stand-in server, built from the stored Danger objects in
// the layout BinaryDBParser reads (little-endian): version 12, tree marker 1, the record count,
// 79-byte records in quadtree leaf order, then the quadtree in pre-order. Cached, and rebuilt after
// a danger changes (cloud/main.js calls invalidate). Parse is the global that parse-server sets up.
const BINARY_VERSION = 12;
const RECORD_SIZE = 79;
// DangerCameraModel, in value order.
const CAMERA_MODELS = ['', 'Автоураган', 'АвтоПатруль', 'MultaRadar', 'TRAFFIPAX', 'Mesta', 'Road Scan', 'Keon-A', 'Интегра'];
// Tree.java's limits for splitting a node.
const MIN_ITEMS_IN_NODE = 10;
const MIN_BUILD_RADIUS = 0.001;

let cache = null;
let generation = 0;

function invalidate() {
  cache = null;
  generation++;
}

function id10(value) {
  return String(value || '').padEnd(10, ' ').slice(0, 10);
}

function record(danger) {
  const b = Buffer.alloc(RECORD_SIZE);
  const location = danger.get('location');
  const time = (key) => BigInt(danger.get(key) ? danger.get(key).getTime() : 0);
  b.writeInt16LE(danger.get('type') || 0, 0);
  b.writeInt8(danger.get('directionType') || 0, 2);
  b.writeInt16LE(danger.get('direction') || 0, 3);
  b.writeInt16LE(danger.get('speed_limit') || 0, 5);
  b.writeInt16LE(danger.get('averageSpeedLimit') || 0, 7);
  b.writeDoubleLE(location.latitude, 9);
  b.writeDoubleLE(location.longitude, 17);
  b.writeBigInt64LE(time('lastConfirmationDate'), 25);
  b.writeBigInt64LE(time('lastDenialDate'), 33);
  b.write(id10(danger.id), 41, 'latin1');
  b.writeInt16LE(danger.get('rating') || 0, 51);
  b.writeInt8(danger.get('rarityClass') || 0, 53);
  b.writeInt8(danger.get('shotType') || 0, 54);
  b.writeInt8(Math.max(0, CAMERA_MODELS.indexOf(danger.get('cameraModel') || '')), 55);
  b.writeInt32LE(danger.get('flags') || 0, 56);
  b.write(id10(danger.get('averageSpeedRelation')), 60, 'latin1');
  b.writeInt8(danger.get('regular') ? 1 : 0, 70);
  // firstPeriodIndex and periodsCount stay 0: the parser reads no periods.
  return b;
}

// The same quadtree as Tree.rebuildTree: x/width are longitude, y/height latitude; children in the
// order lower-left, lower-right, upper-right, upper-left; an item goes to the first quadrant that
// holds it (edges included).
function divide(rect, items) {
  const node = { rect, items, children: [] };
  if (items.length === 0 || items.length < MIN_ITEMS_IN_NODE || Math.max(rect.width, rect.height) < MIN_BUILD_RADIUS) {
    return node;
  }
  const w = rect.width / 2;
  const h = rect.height / 2;
  const rects = [
    { x: rect.x, y: rect.y, width: w, height: h },
    { x: rect.x + w, y: rect.y, width: w, height: h },
    { x: rect.x + w, y: rect.y + h, width: w, height: h },
    { x: rect.x, y: rect.y + h, width: w, height: h },
  ];
  const parts = [[], [], [], []];
  for (const item of items) {
    const p = item.get('location');
    const i = rects.findIndex((r) => p.longitude >= r.x && p.longitude <= r.x + r.width
        && p.latitude >= r.y && p.latitude <= r.y + r.height);
    if (i >= 0) parts[i].push(item);
  }
  node.items = [];
  node.children = rects.map((r, i) => divide(r, parts[i]));
  return node;
}

function leaves(node, list = []) {
  if (node.children.length === 4) node.children.forEach((child) => leaves(child, list));
  else list.push(...node.items);
  return list;
}

function treeBytes(node, chunks = []) {
  const b = Buffer.alloc(34);
  b.writeDoubleLE(node.rect.x, 0);
  b.writeDoubleLE(node.rect.y, 8);
  b.writeDoubleLE(node.rect.width, 16);
  b.writeDoubleLE(node.rect.height, 24);
  b.writeInt16LE(node.children.length === 4 ? -1 : node.items.length, 32);
  chunks.push(b);
  if (node.children.length === 4) node.children.forEach((child) => treeBytes(child, chunks));
  return chunks;
}

function build(dangers) {
  const lons = dangers.map((d) => d.get('location').longitude);
  const lats = dangers.map((d) => d.get('location').latitude);
  const minLon = Math.min(360, ...lons);
  const minLat = Math.min(360, ...lats);
  const root = divide({ x: minLon, y: minLat, width: Math.max(-360, ...lons) - minLon,
    height: Math.max(-360, ...lats) - minLat }, dangers);
  const ordered = leaves(root);
  const header = Buffer.alloc(6);
  header.writeInt8(BINARY_VERSION, 0);
  header.writeInt8(1, 1);
  header.writeInt32LE(ordered.length, 2);
  return Buffer.concat([header, ...ordered.map(record), ...treeBytes(root)]);
}

async function loadDangers() {
  // The shared base: dangers with no owner. Users' own dangers reach the app through its own list
  // and the online mode (dangers_request).
  const query = new Parse.Query('Danger').doesNotExist('uuid').notEqualTo('deleted', true).exists('location')
      .ascending('createdAt');
  const result = [];
  let page;
  do {
    page = await query.skip(result.length).limit(1000).find({ useMasterKey: true });
    result.push(...page);
  } while (page.length === 1000);
  return result;
}

async function route(req, res, next) {
  try {
    let file = cache;
    if (!file) {
      const built = generation;
      file = { body: build(await loadDangers()), modified: new Date(Math.floor(Date.now() / 1000) * 1000) };
      if (built === generation) cache = file;
    }
    res.set('Last-Modified', file.modified.toUTCString());
    res.type('application/octet-stream');
    res.send(file.body);
  } catch (error) {
    next(error);
  }
}

module.exports = { route, invalidate, build };
