#!/usr/bin/env node
/*
 * Stand-in for the push-to-talk app's backend (REST + Socket.IO), for runs and tests on this
 * machine. It is not the real service: it keeps all state in memory, listens on 127.0.0.1 only,
 * sends no mail or SMS (codes are printed instead) and has no media server (it only signs room
 * tokens for one).
 *
 * Start:   node stubs/server/server.js --port 8080        (--port 0 picks a free port)
 * The app's API_BASE_URL is then http://127.0.0.1:PORT/ (http://10.0.2.2:PORT/ from an emulator).
 *
 * stdout (all other logging goes to stderr):
 *   first line   listening 127.0.0.1:<PORT>
 *   mail codes   mail to <email>: code <6 digits> (purpose <login|recovery|set_password|delete_account>)
 *                (a sign-in code asked for with a login name goes to that account's email)
 *   SMS codes    sms to <phone>: code <6 digits> (purpose login)
 *
 * Options (all optional):
 *   --port N                   port on 127.0.0.1, 0 = any free port (default 8080)
 *   --access-ttl SECONDS       access token lifetime (default 900)
 *   --refresh-ttl SECONDS      refresh token lifetime (default 2592000)
 *   --setup-grant-ttl SECONDS  lifetime of the initial-password setup grant (default 600)
 *   --floor-lease-ttl SECONDS  a floor lease lapses this long after the last acquire/heartbeat (default 60)
 *   --ring-timeout SECONDS     a ringing direct call times out after this (default 30)
 *   --mail-interval SECONDS    minimum gap between two codes to one address, 0 = none (default 0)
 *   --jwt-secret S             HS256 secret of access tokens (default: random per run)
 *   --livekit-api-key K        `iss` of media room tokens (default devkey)
 *   --livekit-api-secret S     HS256 secret of media room tokens (default secret)
 *   --app-update-json FILE     update offered by GET /app-updates/android (format: see /__test/app-update)
 *   --files-dir DIR            files served at /files/<name> with Range support (default: a temp dir)
 *   --tls-cert FILE --tls-key FILE   serve HTTPS instead of HTTP (the app only downloads APKs over https)
 *
 * GET groups/:id/join-requests lists only the requests still waiting (pending, not expired).
 *
 * Test-only routes (no auth):
 *   POST   /__test/app-update   body = the update to offer: any AppUpdateDto fields, at least
 *                               latestVersionCode; "file": "<name in files dir>" fills sizeBytes,
 *                               sha256 and apkUrl (<this server>/files/<name>) unless given.
 *                               hasUpdate/required are computed from ?versionCode= unless given.
 *   DELETE /__test/app-update   offer no update again
 *   PUT    /__test/files/:name  raw body is stored in the files dir and served at /files/:name
 *   GET    /__test/mail?to=ADDR the last code sent to an email address or phone number
 *   GET    /__test/devices?email=ADDR  that user's registered devices, each with how many times
 *                               POST /devices registered it (registrations)
 */
'use strict';

const crypto = require('node:crypto');
const fs = require('node:fs');
const http = require('node:http');
const https = require('node:https');
const os = require('node:os');
const path = require('node:path');
const express = require('express');
const { Server } = require('socket.io');

// ---------------------------------------------------------------- options

const FLAGS = ['port', 'access-ttl', 'refresh-ttl', 'setup-grant-ttl', 'floor-lease-ttl', 'ring-timeout',
  'mail-interval', 'jwt-secret', 'livekit-api-key', 'livekit-api-secret', 'app-update-json', 'files-dir',
  'tls-cert', 'tls-key'];

function parseArgs(argv) {
  const out = {};
  for (let i = 0; i < argv.length; i++) {
    const m = /^--([a-z-]+)(?:=(.*))?$/.exec(argv[i]);
    if (!m || !FLAGS.includes(m[1])) usage(`unknown argument ${argv[i]}`);
    const value = m[2] !== undefined ? m[2] : argv[++i];
    if (value === undefined) usage(`--${m[1]} needs a value`);
    out[m[1]] = value;
  }
  return out;
}

function usage(problem) {
  process.stderr.write(`${problem}\nusage: node server.js [--${FLAGS.join(' V] [--')} V]\n`);
  process.exit(2);
}

const args = parseArgs(process.argv.slice(2));
const seconds = (name, fallback) => {
  if (args[name] === undefined) return fallback;
  const n = Number(args[name]);
  if (!Number.isInteger(n) || n < 0) usage(`--${name} must be a whole number >= 0`);
  return n;
};
const opt = {
  port: seconds('port', 8080),
  accessTtl: seconds('access-ttl', 900),
  refreshTtl: seconds('refresh-ttl', 30 * 86400),
  setupGrantTtl: seconds('setup-grant-ttl', 600),
  floorLeaseTtl: seconds('floor-lease-ttl', 60),
  ringTimeout: seconds('ring-timeout', 30),
  mailInterval: seconds('mail-interval', 0),
  jwtSecret: args['jwt-secret'] || crypto.randomBytes(32).toString('hex'),
  livekitKey: args['livekit-api-key'] || 'devkey',
  livekitSecret: args['livekit-api-secret'] || 'secret',
  tlsCert: args['tls-cert'],
  tlsKey: args['tls-key'],
};
if (!!opt.tlsCert !== !!opt.tlsKey) usage('--tls-cert and --tls-key go together');

let filesDir = args['files-dir'];
if (!filesDir) {
  filesDir = fs.mkdtempSync(path.join(os.tmpdir(), 'ptt-stub-files-'));
  process.on('exit', () => fs.rmSync(filesDir, { recursive: true, force: true }));
}
let appUpdate = args['app-update-json'] ? JSON.parse(fs.readFileSync(args['app-update-json'], 'utf8')) : null;

// ---------------------------------------------------------------- helpers

const DAY = 86400000;
const CODE_TTL = 600;
const TENANT = 'default';
const INVITE_HOST = 'https://ptt-invite.example';
const CODE_ERROR = '验证码错误或已过期';
const startedAt = Date.now();

const now = () => Date.now();
const iso = (ms) => new Date(ms).toISOString();
const rand = (bytes) => crypto.randomBytes(bytes).toString('hex');
const uuid = () => crypto.randomUUID();
const sixDigits = () => String(crypto.randomInt(0, 1000000)).padStart(6, '0');
const sha256 = (data) => crypto.createHash('sha256').update(data).digest('hex');
const str = (v) => (typeof v === 'string' ? v : '');
const log = (msg) => process.stderr.write(`[stub] ${msg}\n`);
const say = (line) => process.stdout.write(`${line}\n`);

class ApiError extends Error {
  constructor(status, code, message) {
    super(message);
    this.status = status;
    this.code = code;
  }
}
function fail(status, code, message) {
  throw new ApiError(status, code, message);
}

function signJwt(payload, secret) {
  const head = Buffer.from(JSON.stringify({ alg: 'HS256', typ: 'JWT' })).toString('base64url');
  const body = Buffer.from(JSON.stringify(payload)).toString('base64url');
  const sig = crypto.createHmac('sha256', secret).update(`${head}.${body}`).digest('base64url');
  return `${head}.${body}.${sig}`;
}

function verifyJwt(token, secret) {
  const parts = str(token).split('.');
  if (parts.length !== 3) return null;
  let header, payload;
  try {
    header = JSON.parse(Buffer.from(parts[0], 'base64url'));
    payload = JSON.parse(Buffer.from(parts[1], 'base64url'));
  } catch {
    return null;
  }
  if (!header || header.alg !== 'HS256' || !payload) return null;
  const expected = crypto.createHmac('sha256', secret).update(`${parts[0]}.${parts[1]}`).digest();
  const given = Buffer.from(parts[2], 'base64url');
  if (given.length !== expected.length || !crypto.timingSafeEqual(given, expected)) return null;
  if (typeof payload.exp !== 'number' || payload.exp * 1000 <= now()) return null;
  return payload;
}

function hashPassword(password) {
  const salt = crypto.randomBytes(16);
  return `${salt.toString('hex')}:${crypto.scryptSync(password, salt, 32).toString('hex')}`;
}
function passwordMatches(password, stored) {
  if (!stored || typeof password !== 'string') return false;
  const [salt, key] = stored.split(':');
  return crypto.timingSafeEqual(crypto.scryptSync(password, Buffer.from(salt, 'hex'), 32), Buffer.from(key, 'hex'));
}
function checkPasswordLength(password) {
  const n = typeof password === 'string' ? [...password].length : 0;
  if (n < 6 || n > 128) fail(400, 2710, '密码需为 6–128 个字符');
}

// ---------------------------------------------------------------- state

const users = new Map(); // id -> user
const usersByEmail = new Map(); // lower-case email -> id
const usersByPhone = new Map(); // digits -> id
const usersByLogin = new Map(); // lower-case login name -> id
const sessions = new Map(); // sid -> { sid, userId, state: active|kicked|revoked, refresh }
const refreshIndex = new Map(); // refresh token -> sid
const challenges = new Map(); // challengeId -> code challenge
const smsChallenges = new Map(); // phone -> challengeId
const lastCodeTo = new Map(); // address -> { at, code, purpose, challengeId }
const setupGrants = new Map(); // grant -> { userId, sid, expiresAt }
const deletions = new Map(); // requestId -> deletion request
const devices = new Map(); // deviceId -> device
const groups = new Map(); // id -> group (members: Map userId -> membership)
const groupCodes = new Map(); // 6-digit group code -> groupId
const invites = new Map(); // invite code -> invite
const shareLinks = new Map(); // 64-hex token -> share link
const joinRequests = new Map(); // id -> join request
const floors = new Map(); // conversationId -> floor lease
const conversations = new Map(); // direct conversationId -> { conversationId, members: [a, b] }
const calls = new Map(); // callId -> direct call
const recordings = new Map(); // id -> recording
const messages = []; // voice messages, one per finished transmission
const online = new Map(); // userId -> Set of socket ids
let nextPlatformId = 100001;
let io;

// ---------------------------------------------------------------- users and sessions

const maskEmail = (email) => `${email.slice(0, 1)}***${email.slice(email.indexOf('@'))}`;
const maskPhone = (phone) => (phone.length >= 7 ? `${phone.slice(0, 3)}****${phone.slice(-4)}` : phone);

function createUser(fields) {
  const user = {
    id: uuid(), email: null, phone: null, nickname: null, vehicleNumber: null, loginName: null,
    passwordHash: null, platformId: String(nextPlatformId++), role: 'member', createdAt: now(), ...fields,
  };
  users.set(user.id, user);
  if (user.email) usersByEmail.set(user.email, user.id);
  if (user.phone) usersByPhone.set(user.phone, user.id);
  return user;
}

function displayName(user) {
  if (!user) return '已注销用户';
  return user.nickname || user.loginName || (user.email && maskEmail(user.email)) ||
    (user.phone && maskPhone(user.phone)) || `用户${user.platformId}`;
}
const nameOf = (userId) => displayName(users.get(userId));

function emailProfile(user) {
  const providers = [];
  if (user.email) providers.push('email');
  if (user.phone) providers.push('phone');
  if (user.passwordHash) providers.push('password');
  return {
    userId: user.id, nickname: user.nickname, platformId: user.platformId, vehicleNumber: user.vehicleNumber,
    role: user.role, providers, emailMasked: user.email ? maskEmail(user.email) : null,
    passwordAvailable: !!user.passwordHash, loginName: user.loginName,
  };
}

function legacyProfile(user) {
  return {
    userId: user.id, phone: user.phone || (user.email ? maskEmail(user.email) : ''), nickname: user.nickname,
    platformId: user.platformId, vehicleNumber: user.vehicleNumber, role: user.role,
  };
}

function updateProfile(user, body) {
  if (body.nickname !== undefined) {
    const nickname = str(body.nickname).trim();
    if ([...nickname].length > 32) fail(400, 1301, '昵称最多 32 个字符');
    user.nickname = nickname || null;
  }
  const vehicle = body.vehicleNumber !== undefined ? body.vehicleNumber : body.identityNote;
  if (vehicle !== undefined) {
    const value = str(vehicle).trim();
    if ([...value].length > 32) fail(400, 1302, '身份备注最多 32 个字符');
    user.vehicleNumber = value || null;
  }
}

function accessToken(session) {
  const iat = Math.floor(now() / 1000);
  return signJwt({ sub: session.userId, sid: session.sid, iat, exp: iat + opt.accessTtl }, opt.jwtSecret);
}

// Issues a fresh access token and rotates the session's refresh token.
function issueTokens(session) {
  if (session.refresh) refreshIndex.delete(session.refresh);
  session.refresh = `rt_${rand(32)}`;
  session.refreshExpiresAt = now() + opt.refreshTtl * 1000;
  refreshIndex.set(session.refresh, session.sid);
  return { accessToken: accessToken(session), refreshToken: session.refresh, expiresIn: opt.accessTtl };
}

// One session per user: a new sign-in kicks every earlier session of that user.
function startSession(user) {
  for (const s of sessions.values()) {
    if (s.userId === user.id && s.state === 'active') endSession(s, 'kicked');
  }
  const session = { sid: `s_${rand(12)}`, userId: user.id, state: 'active', createdAt: now(), refresh: null };
  sessions.set(session.sid, session);
  return session;
}

function endSession(session, state) {
  session.state = state;
  if (state === 'kicked') {
    log(`session ${session.sid} of user ${session.userId} kicked by a newer sign-in`);
    io.to(`sid:${session.sid}`).emit('session_kicked', { code: 1105, message: '账号已在其他设备登录' });
  } else {
    refreshIndex.delete(session.refresh);
  }
  setImmediate(() => io.in(`sid:${session.sid}`).disconnectSockets());
}

function emailSession(user, session, offerPasswordSetup) {
  const out = { ...issueTokens(session), user: emailProfile(user) };
  if (offerPasswordSetup && !user.passwordHash) {
    const grant = `psg_${rand(24)}`;
    const expiresAt = now() + opt.setupGrantTtl * 1000;
    setupGrants.set(grant, { userId: user.id, sid: session.sid, expiresAt });
    out.passwordSetup = { grant, expiresAt: iso(expiresAt) };
  }
  return out;
}

// Resolves an access token to { user, session } or throws the error the client reacts to.
function checkAccess(token) {
  const claims = verifyJwt(token, opt.jwtSecret);
  if (!claims) fail(401, 1104, 'unauthorized: access token invalid or expired');
  const session = sessions.get(claims.sid);
  if (session && session.state === 'kicked') fail(401, 1105, 'session kicked: signed in on another device');
  const user = users.get(claims.sub);
  if (!session || session.state !== 'active' || session.userId !== claims.sub || !user) {
    fail(401, 1104, 'unauthorized: session ended');
  }
  return { user, session };
}

function deleteUser(user) {
  for (const g of [...groups.values()]) {
    if (!g.members.has(user.id)) continue;
    if (g.ownerId === user.id) dissolveGroup(g);
    else removeMember(g, user.id);
  }
  const call = activeCallOf(user.id);
  if (call) finishCall(call, 'ended');
  for (const s of sessions.values()) if (s.userId === user.id && s.state === 'active') endSession(s, 'revoked');
  users.delete(user.id);
  if (user.email) usersByEmail.delete(user.email);
  if (user.phone) usersByPhone.delete(user.phone);
  if (user.loginName) usersByLogin.delete(user.loginName.toLowerCase());
  log(`user ${user.id} deleted`);
}

function ownsSharedGroup(user) {
  return [...groups.values()].some((g) => g.ownerId === user.id && g.members.size > 1);
}

// ---------------------------------------------------------------- one-time codes

function sendCode(to, purpose, extra = {}) {
  if (opt.mailInterval > 0) {
    const last = lastCodeTo.get(to);
    if (last && now() - last.at < opt.mailInterval * 1000) fail(429, 2707, '操作频繁，请稍后重试');
  }
  const c = { id: `ch_${rand(12)}`, to, purpose, code: sixDigits(), expiresAt: now() + CODE_TTL * 1000, attempts: 0, ...extra };
  challenges.set(c.id, c);
  lastCodeTo.set(to, { at: now(), code: c.code, purpose, challengeId: c.id });
  say(`${c.channel === 'sms' ? 'sms' : 'mail'} to ${to}: code ${c.code} (purpose ${purpose})`);
  return { challengeId: c.id, expiresIn: CODE_TTL, retryAfter: opt.mailInterval };
}

// Consumes a code; wrong, expired, used or foreign challenges all answer 2713.
function useCode(challengeId, code, purpose, { userId, channel = 'mail' } = {}) {
  const c = challenges.get(str(challengeId));
  if (!c || c.purpose !== purpose || (c.channel || 'mail') !== channel || (userId && c.userId !== userId)) {
    fail(400, 2713, CODE_ERROR);
  }
  if (c.expiresAt <= now()) {
    challenges.delete(c.id);
    fail(400, 2713, CODE_ERROR);
  }
  if (str(code).trim() !== c.code) {
    if (++c.attempts >= 5) challenges.delete(c.id);
    fail(400, 2713, CODE_ERROR);
  }
  challenges.delete(c.id);
  return c;
}

function userByIdentifier(identifier) {
  const id = str(identifier).trim().toLowerCase();
  return users.get(usersByEmail.get(id) || usersByLogin.get(id)) || null;
}

// ---------------------------------------------------------------- groups

const ROLE_ORDER = { owner: 0, admin: 1, member: 2 };

function uniqueCode() {
  let code;
  do code = sixDigits(); while (groupCodes.has(code) || invites.has(code));
  return code;
}

function groupDto(g) {
  return {
    id: g.id, name: g.name, isPublic: g.isPublic, tenantId: TENANT, inviteCode: g.inviteCode, createdBy: g.createdBy,
    ownerId: g.ownerId, memberCount: g.members.size, createdAt: iso(g.createdAt),
    transmitProtectionSeconds: g.transmitProtectionSeconds, emergencyEnabled: g.emergencyEnabled,
    emergencyMaxSeconds: g.emergencyMaxSeconds, joinPolicy: g.joinPolicy, directCallPolicy: g.directCallPolicy,
    isOfficial: false,
  };
}

function memberDto(g, userId) {
  const m = g.members.get(userId);
  return {
    userId, displayName: nameOf(userId), role: m.role, joinedAt: iso(m.joinedAt), joinedVia: m.joinedVia,
    presence: isOnline(userId) ? 'online' : 'offline', currentSpeaker: activeFloor(g.id)?.speakerId === userId,
    remark: m.remark,
  };
}

function membersOf(g) {
  return [...g.members.entries()]
    .sort(([, a], [, b]) => ROLE_ORDER[a.role] - ROLE_ORDER[b.role] || a.joinedAt - b.joinedAt)
    .map(([userId]) => memberDto(g, userId));
}

// For join-style routes: an unknown group is a 404.
function findGroup(id) {
  const g = groups.get(id);
  if (!g) fail(404, 1204, '频道不存在或已解散');
  return g;
}

// For member routes: a 403 with 1204/1005, which makes the app forget the room.
function memberGroup(id, me) {
  const g = groups.get(id);
  if (!g) fail(403, 1204, '频道不存在或已解散');
  if (!g.members.has(me.id)) fail(403, 1005, '你不是该频道成员');
  return g;
}
const isManager = (g, userId) => ['owner', 'admin'].includes(g.members.get(userId)?.role);
function managedGroup(id, me) {
  const g = memberGroup(id, me);
  if (!isManager(g, me.id)) fail(403, 1202, '仅频道主和管理员可操作');
  return g;
}
function ownedGroup(id, me) {
  const g = memberGroup(id, me);
  if (g.ownerId !== me.id) fail(403, 1202, '仅频道主可操作');
  return g;
}
function targetMember(g, userId) {
  if (!g.members.has(userId)) fail(404, 1203, '该用户不是频道成员');
  return g.members.get(userId);
}

function addMember(g, userId, via) {
  if (g.members.has(userId)) return false;
  g.members.set(userId, { role: 'member', joinedAt: now(), joinedVia: via, remark: null });
  for (const r of joinRequests.values()) {
    if (r.groupId === g.id && r.applicantId === userId && r.status === 'pending') r.status = 'approved';
  }
  pushPresence(g);
  return true;
}

function removeMember(g, userId) {
  if (!g.members.delete(userId)) return;
  if (activeFloor(g.id)?.speakerId === userId) endFloor(g.id);
  io.in(`user:${userId}`).socketsLeave([`watch:${g.id}`, `group:${g.id}`]);
  pushPresence(g);
}

function setOwner(g, userId, formerOwnerRole) {
  const former = g.members.get(g.ownerId);
  if (former) former.role = formerOwnerRole;
  g.members.get(userId).role = 'owner';
  g.ownerId = userId;
}

function dissolveGroup(g) {
  endFloor(g.id);
  groups.delete(g.id);
  groupCodes.delete(g.inviteCode);
  for (const [code, inv] of invites) if (inv.groupId === g.id) invites.delete(code);
  for (const [token, link] of shareLinks) if (link.groupId === g.id) shareLinks.delete(token);
  for (const [id, r] of joinRequests) if (r.groupId === g.id) joinRequests.delete(id);
  io.socketsLeave([`watch:${g.id}`, `group:${g.id}`]);
  log(`group ${g.id} dissolved`);
}

function pendingRequest(g, userId, via) {
  for (const r of joinRequests.values()) {
    if (r.groupId === g.id && r.applicantId === userId && r.status === 'pending' && r.expireAt > now()) return r;
  }
  const r = { id: uuid(), groupId: g.id, applicantId: userId, status: 'pending', via, createdAt: now(), expireAt: now() + 7 * DAY };
  joinRequests.set(r.id, r);
  return r;
}

function joinOrRequest(g, userId, via, direct) {
  if (g.members.has(userId)) return { groupId: g.id, existed: true, pending: false, joinRequestId: null };
  if (direct) {
    addMember(g, userId, via);
    return { groupId: g.id, existed: false, pending: false, joinRequestId: null };
  }
  return { groupId: g.id, existed: false, pending: true, joinRequestId: pendingRequest(g, userId, via).id };
}

function inviteDto(inv) {
  const link = `${INVITE_HOST}/invite/${inv.code}`;
  return {
    id: inv.id, code: inv.code, link, qrPayload: link, expiresAt: iso(inv.expiresAt), maxUses: inv.maxUses,
    usedCount: inv.usedCount, createdAt: iso(inv.createdAt),
  };
}
const inviteUsable = (inv) => inv.expiresAt > now() && (inv.maxUses == null || inv.usedCount < inv.maxUses);

// Resolves an invite of any kind to its group, the inviter and whether it admits without approval.
function resolveInvite(kind, rawValue) {
  const gone = () => fail(404, 1207, '邀请已失效或频道不可用');
  const value = str(rawValue).trim();
  let g, inviterId, direct, invite = null;
  if (kind === 'code') {
    invite = invites.get(value.toUpperCase());
    if (!invite || !inviteUsable(invite)) gone();
    g = groups.get(invite.groupId);
    inviterId = invite.createdBy;
  } else if (kind === 'group_code') {
    g = groups.get(groupCodes.get(value));
    inviterId = g?.ownerId;
  } else if (kind === 'share') {
    const link = shareLinks.get(value.toLowerCase());
    if (!link || link.expireAt <= now()) gone();
    g = groups.get(link.groupId);
    inviterId = link.createdBy;
    direct = link.shareRole === 'OWNER';
  } else if (kind === 'public_group') {
    g = groups.get(value);
    if (g && !g.isPublic) g = null;
    inviterId = g?.ownerId;
  }
  if (!g) gone();
  if (direct === undefined) direct = g.joinPolicy !== 'approval';
  return { g, inviterId, direct, invite };
}

function acceptInvite(me, kind, value) {
  const { g, direct, invite } = resolveInvite(kind, value);
  const result = joinOrRequest(g, me.id, kind, direct);
  if (invite && !result.existed) invite.usedCount += 1;
  return result;
}

function joinRequestDto(r) {
  if (r.status === 'pending' && r.expireAt <= now()) r.status = 'expired';
  return {
    id: r.id, applicantId: r.applicantId, applicantDisplayName: nameOf(r.applicantId), status: r.status,
    createdAt: iso(r.createdAt), expireAt: iso(r.expireAt),
  };
}

// ---------------------------------------------------------------- presence

const isOnline = (userId) => (online.get(userId)?.size || 0) > 0;
const groupsOf = (userId) => [...groups.values()].filter((g) => g.members.has(userId));

function presenceOf(g) {
  const onlineUserIds = [...g.members.keys()].filter(isOnline);
  return { groupId: g.id, onlineCount: onlineUserIds.length, totalCount: g.members.size, ts: now(), onlineUserIds };
}
function pushPresence(g) {
  io.to([`watch:${g.id}`, `group:${g.id}`]).emit('presence_changed', presenceOf(g));
}

// ---------------------------------------------------------------- floor, recordings, messages

function conversationMembers(id) {
  const g = groups.get(id);
  if (g) return [...g.members.keys()];
  return conversations.get(id)?.members || [];
}

// Any conversation the floor routes accept: a group (by group id) or a direct conversation.
function conversationFor(id, me) {
  const g = groups.get(id);
  if (g) {
    if (!g.members.has(me.id)) fail(403, 1005, '你不是该频道成员');
    return { type: 'group', id, group: g };
  }
  const conv = conversations.get(id);
  if (conv) {
    if (!conv.members.includes(me.id)) fail(403, 1005, '你不是该会话成员');
    return { type: 'direct', id, conv };
  }
  fail(403, 1204, '频道不存在或已解散');
}

function activeFloor(id) {
  const floor = floors.get(id);
  if (floor && floor.expiresAt <= now()) {
    endFloor(id);
    return null;
  }
  return floor || null;
}

function endFloor(id) {
  const floor = floors.get(id);
  if (!floor) return;
  floors.delete(id);
  const t = now();
  const rec = recordings.get(floor.recordingId);
  rec.endedAt = iso(t);
  rec.status = 'completed';
  rec.durationSeconds = Math.max(1, Math.round((t - floor.acquiredAt) / 1000));
  const audience = conversationMembers(id).filter((u) => u !== floor.speakerId);
  messages.push({
    id: uuid(), conversationId: id, conversationType: floor.type, senderId: floor.speakerId, messageType: 'voice',
    textContent: null, voiceRecordingId: rec.id, durationMs: t - floor.acquiredAt,
    status: audience.some(isOnline) ? 'sent' : 'pending', createdAt: iso(t), updatedAt: iso(t),
  });
}

function deliverPending(userId) {
  for (const m of messages) {
    if (m.status === 'pending' && m.senderId !== userId && conversationMembers(m.conversationId).includes(userId)) {
      m.status = 'sent';
      m.updatedAt = iso(now());
    }
  }
}

// A room token in the media server's format: HS256, identity in sub, grants in `video`.
function mediaToken(room, user, canPublish) {
  const t = Math.floor(now() / 1000);
  return signJwt({
    iss: opt.livekitKey, sub: user.id, name: displayName(user), nbf: t - 10, exp: t + 6 * 3600,
    video: { room, roomJoin: true, canPublish, canSubscribe: true, canPublishData: true },
  }, opt.livekitSecret);
}

function acceptedCall(conversationId) {
  return [...calls.values()].find((c) => c.conversationId === conversationId && c.state === 'accepted');
}

function acquireFloor(id, me, body) {
  const conv = conversationFor(id, me);
  let callId = null;
  if (conv.type === 'direct') {
    const call = acceptedCall(id);
    if (!call || (body.callId && body.callId !== call.callId)) fail(409, 1507, '通话状态已变化');
    callId = call.callId;
  }
  const current = activeFloor(id);
  if (current && current.speakerId !== me.id) {
    return { ok: false, token: null, reason: `麦已被占用：${nameOf(current.speakerId)} 正在讲话`, leaseId: null };
  }
  const leaseId = str(body.leaseId) || uuid();
  if (current) {
    Object.assign(current, { leaseId, callId, expiresAt: now() + opt.floorLeaseTtl * 1000 });
  } else {
    const rec = {
      id: uuid(), groupId: id, startedBy: me.id, startedAt: iso(now()), endedAt: null, status: 'recording',
      fileUrl: null, durationSeconds: null,
    };
    recordings.set(rec.id, rec);
    floors.set(id, {
      speakerId: me.id, leaseId, callId, type: conv.type, acquiredAt: now(),
      expiresAt: now() + opt.floorLeaseTtl * 1000, recordingId: rec.id,
    });
  }
  return { ok: true, token: mediaToken(id, me, true), reason: null, leaseId };
}

function heartbeatFloor(id, me, body) {
  conversationFor(id, me);
  const floor = activeFloor(id);
  if (!floor || floor.speakerId !== me.id || (body.leaseId && body.leaseId !== floor.leaseId)) {
    fail(409, 1503, '讲话权限已失效');
  }
  floor.expiresAt = now() + opt.floorLeaseTtl * 1000;
  return { ok: true };
}

function releaseFloor(id, me, body) {
  conversationFor(id, me);
  const floor = activeFloor(id);
  if (floor && floor.speakerId === me.id && (!body.leaseId || body.leaseId === floor.leaseId)) endFloor(id);
  return { ok: true };
}

// ---------------------------------------------------------------- direct calls

const ACTIVE_CALL_STATES = ['ringing', 'accepted'];

function callDto(c) {
  return {
    callId: c.callId, conversationId: c.conversationId, sourceGroupId: c.sourceGroupId, callerUserId: c.callerUserId,
    targetUserId: c.targetUserId, callerName: nameOf(c.callerUserId), targetName: nameOf(c.targetUserId),
    state: c.state, createdAt: c.createdAt, expiresAt: c.expiresAt,
  };
}

function conversationDto(conv, me) {
  const last = messages.filter((m) => m.conversationId === conv.conversationId).at(-1);
  return {
    conversationId: conv.conversationId, type: 'direct', targetId: conv.members.find((u) => u !== me.id) || null,
    lastMessageId: last?.id || null, lastMessageAt: last?.createdAt || null, unreadCount: 0, muted: false,
    pinned: false, archived: false, tenantId: TENANT,
  };
}

function emitCall(call, name, toUserIds = [call.callerUserId, call.targetUserId]) {
  const ts = now();
  io.to(toUserIds.map((u) => `user:${u}`)).emit(`direct_call.${name}`, {
    eventId: `direct_call.${name}:${call.callId}:${ts}`, type: `direct_call.${name}`, ts, data: { call: callDto(call) },
  });
}

function activeCallOf(userId) {
  return [...calls.values()].find((c) => ACTIVE_CALL_STATES.includes(c.state) &&
    (c.callerUserId === userId || c.targetUserId === userId));
}

const holdsAnyFloor = (userId) => [...floors.keys()].some((id) => activeFloor(id)?.speakerId === userId);

function finishCall(call, state) {
  call.state = state;
  clearTimeout(call.timer);
  endFloor(call.conversationId);
  emitCall(call, state);
}

function callFor(id, me, role) {
  const call = calls.get(id);
  if (!call || (call.callerUserId !== me.id && call.targetUserId !== me.id)) fail(404, 1502, '呼叫不存在');
  if (role === 'caller' && call.callerUserId !== me.id) fail(403, 1505, '只有主叫方可以取消呼叫');
  if (role === 'target' && call.targetUserId !== me.id) fail(403, 1505, '只有被叫方可以接听或拒绝');
  return call;
}

function requireState(call, state) {
  if (call.state !== state) fail(409, 1507, '通话状态已变化');
}

// ---------------------------------------------------------------- HTTP app

const app = express();
app.disable('x-powered-by');
app.set('etag', false);
app.use(express.json({ limit: '1mb' }));

// Registers a JSON route. The handler returns the envelope's `data` (or, with bare, the whole body).
function route(method, pattern, handler, { auth = true, bare = false } = {}) {
  app[method](pattern, (req, res, next) => {
    try {
      const ctx = auth ? checkAccess(/^Bearer\s+(.+)$/i.exec(req.get('authorization') || '')?.[1]) : {};
      const body = req.body && typeof req.body === 'object' && !Array.isArray(req.body) ? req.body : {};
      const out = handler({ req, res, body, q: req.query, p: req.params, me: ctx.user, session: ctx.session });
      if (!res.headersSent) res.json(bare ? out : { code: 0, message: 'ok', data: out });
    } catch (err) {
      next(err);
    }
  });
}
const baseUrl = (req) => `${req.protocol}://${req.get('host')}`;
const OK = { ok: true };

// ------------------------------------------------ auth: email

const POLICY = {
  termsVersion: '2025-01', privacyVersion: '2025-01', emailOtp: true, optionalPassword: true,
  passwordFlowVersion: 2, passwordMinLength: 6, passwordMaxLength: 128,
};

route('get', '/auth/v2/email/capabilities', () => POLICY, { auth: false });

route('post', '/auth/v2/email/challenge', ({ body }) => {
  let email = str(body.email).trim().toLowerCase();
  // A login name gets the code at its account's address; an unknown one is a bad credential.
  if (!email.includes('@')) email = userByIdentifier(email)?.email || fail(400, 2700, '账号不存在');
  if (!/^[^\s@]+@[^\s@]+\.[^\s@]+$/.test(email) || email.length > 254) fail(400, 2702, '邮箱格式不正确');
  if (body.acceptedTerms !== true || body.termsVersion !== POLICY.termsVersion || body.privacyVersion !== POLICY.privacyVersion) {
    fail(400, 2703, '请阅读并同意最新的用户协议和隐私政策');
  }
  return sendCode(email, 'login');
}, { auth: false });

route('post', '/auth/v2/email/authenticate', ({ body }) => {
  const c = useCode(body.challengeId, body.code, 'login');
  const user = users.get(usersByEmail.get(c.to)) || createUser({ email: c.to });
  return emailSession(user, startSession(user), true);
}, { auth: false });

route('post', '/auth/v2/email/password/login', ({ body }) => {
  const user = userByIdentifier(body.identifier ?? body.email ?? body.loginName);
  if (!user || !passwordMatches(body.password, user.passwordHash)) fail(401, 2700, '账号或密码错误');
  return emailSession(user, startSession(user), false);
}, { auth: false });

route('post', '/auth/v2/email/password/recovery/challenge', ({ body }) => {
  const user = userByIdentifier(body.identifier ?? body.email ?? body.loginName);
  // An unknown account gets a challenge that can never succeed, so accounts cannot be probed.
  if (!user || !user.email) return { challengeId: `ch_${rand(12)}`, expiresIn: CODE_TTL, retryAfter: opt.mailInterval };
  return sendCode(user.email, 'recovery', { userId: user.id });
}, { auth: false });

route('post', '/auth/v2/email/password/recovery', ({ body }) => {
  checkPasswordLength(body.password);
  const c = useCode(body.challengeId, body.code, 'recovery');
  const user = users.get(c.userId);
  if (!user) fail(400, 2713, CODE_ERROR);
  user.passwordHash = hashPassword(body.password);
  return emailSession(user, startSession(user), false);
}, { auth: false });

route('post', '/auth/v2/email/password', ({ body, me, session }) => {
  checkPasswordLength(body.password);
  useCode(body.challengeId, body.code, 'set_password', { userId: me.id });
  me.passwordHash = hashPassword(body.password);
  for (const [grant, g] of setupGrants) if (g.userId === me.id) setupGrants.delete(grant);
  return emailSession(me, session, false);
});

route('post', '/auth/v2/email/password/initial', ({ body, me, session }) => {
  const grantId = str(body.grant ?? body.setupToken);
  const grant = setupGrants.get(grantId);
  if (!grant || grant.userId !== me.id || grant.sid !== session.sid || grant.expiresAt <= now() || me.passwordHash) {
    setupGrants.delete(grantId);
    fail(400, 2715, '验证权限已过期，请验证邮箱');
  }
  checkPasswordLength(body.password);
  setupGrants.delete(grantId);
  me.passwordHash = hashPassword(body.password);
  return emailSession(me, session, false);
});

route('post', '/auth/v2/email/sensitive/challenge', ({ body, me }) => {
  if (!['set_password', 'delete_account'].includes(body.purpose)) fail(400, 2704, '不支持的验证用途');
  if (!me.email) fail(400, 2705, '账号未绑定邮箱');
  return sendCode(me.email, body.purpose, { userId: me.id });
});

route('post', '/auth/v2/email/login-name', ({ body, me }) => {
  const name = str(body.loginName).replace(/^ +| +$/g, '');
  if (!/^[A-Za-z][A-Za-z0-9_]{3,23}$/.test(name)) fail(400, 2711, '登录名须为字母开头的 4–24 位字母、数字或下划线');
  const owner = usersByLogin.get(name.toLowerCase());
  if (owner && owner !== me.id) fail(409, 2701, '登录名已被使用');
  if (me.loginName) usersByLogin.delete(me.loginName.toLowerCase());
  me.loginName = name;
  usersByLogin.set(name.toLowerCase(), me.id);
  return { loginName: name };
});

route('get', '/auth/v2/me', ({ me }) => emailProfile(me));
route('patch', '/auth/v2/me', ({ body, me }) => {
  updateProfile(me, body);
  return emailProfile(me);
});

route('post', '/auth/v2/email/reauth/deletion', ({ body, me }) => {
  useCode(body.challengeId, body.code, 'delete_account', { userId: me.id });
  const t = now();
  const d = {
    requestId: `del_${rand(12)}`, userId: me.id, proof: `dp_${rand(24)}`, receiptToken: `drt_${rand(24)}`,
    proofExpiresAt: t + 10 * 60000, receiptExpiresAt: t + 7 * DAY, status: 'not_requested',
  };
  deletions.set(d.requestId, d);
  return {
    requestId: d.requestId, proof: d.proof, receiptToken: d.receiptToken, proofExpiresAt: iso(d.proofExpiresAt),
    receiptExpiresAt: iso(d.receiptExpiresAt),
  };
});

route('delete', '/auth/v2/me', ({ body, me }) => {
  const d = deletions.get(str(body.requestId));
  if (!d || d.userId !== me.id || d.proof !== body.proof || d.proofExpiresAt <= now()) fail(400, 2713, CODE_ERROR);
  if (body.confirmed !== true) return { requestId: d.requestId, status: 'not_requested' };
  if (ownsSharedGroup(me)) fail(409, 2712, '注销前请先转让群主或解散频道');
  d.status = 'deleted';
  d.proofExpiresAt = 0;
  deleteUser(me);
  return { requestId: d.requestId, status: d.status };
});

route('post', '/auth/v2/deletion/status', ({ body }) => {
  const d = deletions.get(str(body.requestId));
  if (!d) return { requestId: str(body.requestId), status: 'not_requested' };
  if (d.receiptToken !== body.receiptToken || d.receiptExpiresAt <= now()) fail(403, 2716, '回执无效或已过期');
  return { requestId: d.requestId, status: d.status };
}, { auth: false });

// ------------------------------------------------ auth: phone (legacy), tokens, legacy profile

route('post', '/auth/sms/send', ({ body }) => {
  const phone = str(body.phone).replace(/[\s-]/g, '');
  if (!/^\+?\d{5,20}$/.test(phone)) fail(400, 1101, '手机号格式不正确');
  const { challengeId } = sendCode(phone, 'login', { channel: 'sms' });
  smsChallenges.set(phone, challengeId);
  return { ttl: CODE_TTL, message: '验证码已发送' };
}, { auth: false });

route('post', '/auth/login', ({ body }) => {
  const phone = str(body.phone).replace(/[\s-]/g, '');
  try {
    useCode(smsChallenges.get(phone), body.code, 'login', { channel: 'sms' });
  } catch {
    fail(400, 1102, '验证码错误或已过期');
  }
  smsChallenges.delete(phone);
  const user = users.get(usersByPhone.get(phone)) || createUser({ phone });
  return issueTokens(startSession(user));
}, { auth: false });

route('post', '/auth/refresh', ({ res, body }) => {
  const session = sessions.get(refreshIndex.get(str(body.refreshToken)));
  if (session && session.state === 'kicked') {
    res.status(401);
    return { code: 1105, message: 'session kicked: signed in on another device', data: null };
  }
  if (!session || session.state !== 'active' || session.refreshExpiresAt <= now() || !users.has(session.userId)) {
    res.status(401);
    return { code: 1103, message: 'refresh token invalid or expired', data: null };
  }
  return { code: 0, message: 'ok', data: issueTokens(session) };
}, { auth: false, bare: true });

route('post', '/auth/logout', ({ body }) => {
  const session = sessions.get(refreshIndex.get(str(body.refreshToken)));
  if (session && session.state === 'active') endSession(session, 'revoked');
  return OK;
}, { auth: false });

route('get', '/auth/me', ({ me }) => ({ profile: legacyProfile(me) }));
route('patch', '/auth/me', ({ body, me }) => {
  updateProfile(me, body);
  return { profile: legacyProfile(me) };
});
route('delete', '/auth/me', ({ me }) => {
  if (ownsSharedGroup(me)) fail(409, 2712, '注销前请先转让群主或解散频道');
  deleteUser(me);
  return OK;
});

// ------------------------------------------------ devices, version, app updates, files

route('post', '/devices', ({ body, me }) => {
  if (!str(body.platform) || !str(body.pushProvider)) fail(400, 1001, 'platform and pushProvider are required');
  const pushToken = str(body.pushToken);
  let device = [...devices.values()].find((d) => d.userId === me.id && d.pushProvider === body.pushProvider &&
    d.pushToken === pushToken);
  if (!device) {
    device = { deviceId: uuid(), userId: me.id, pushProvider: body.pushProvider, pushToken };
    devices.set(device.deviceId, device);
  }
  device.registrations = (device.registrations || 0) + 1;
  Object.assign(device, {
    platform: body.platform, appVersion: body.appVersion || null, deviceModel: body.deviceModel || null, updatedAt: now(),
  });
  return { deviceId: device.deviceId, pushProvider: device.pushProvider, pushToken: device.pushToken };
});

const serverFile = fs.readFileSync(__filename);
route('get', '/version', () => ({
  commit: 'local', candidateId: 'local-stand-in', sourceDigest: sha256(serverFile),
  buildTime: iso(fs.statSync(__filename).mtimeMs), deployTime: iso(startedAt),
}), { auth: false, bare: true });

function filePath(name) {
  if (!/^[A-Za-z0-9_-][A-Za-z0-9._-]*$/.test(str(name))) fail(400, 1001, 'bad file name');
  return path.join(filesDir, name);
}

const digestCache = new Map();
function fileDigest(file) {
  const st = fs.statSync(file);
  const key = `${file}:${st.size}:${st.mtimeMs}`;
  if (!digestCache.has(key)) digestCache.set(key, sha256(fs.readFileSync(file)));
  return { sizeBytes: st.size, sha256: digestCache.get(key) };
}

route('get', '/app-updates/android', ({ req, q }) => {
  const versionCode = Number.parseInt(q.versionCode, 10) || 0;
  const none = {
    platform: 'android', distribution: 'apk', latestVersionCode: versionCode, latestVersionName: '',
    minSupportedVersionCode: 0, forceUpdate: false, hasUpdate: false, required: false, apkUrl: '', updateUrl: '',
    storeUrl: '', sha256: '', sizeBytes: 0, releaseNotes: [],
  };
  if (!appUpdate) return none;
  const { file, ...u } = appUpdate;
  if (file) {
    const fp = filePath(file);
    if (!fs.existsSync(fp)) fail(500, 1000, `configured update file ${file} is missing`);
    const digest = fileDigest(fp);
    u.sizeBytes ??= digest.sizeBytes;
    u.sha256 ??= digest.sha256;
    u.apkUrl ??= `${baseUrl(req)}/files/${encodeURIComponent(file)}`;
  }
  const latest = Number(u.latestVersionCode) || 0;
  const min = Number(u.minSupportedVersionCode) || 0;
  const hasUpdate = u.hasUpdate ?? versionCode < latest;
  const forceUpdate = !!u.forceUpdate;
  return {
    ...none, ...u, platform: 'android', latestVersionCode: latest, latestVersionName: String(u.latestVersionName ?? latest),
    minSupportedVersionCode: min, forceUpdate, hasUpdate,
    required: u.required ?? (hasUpdate && (forceUpdate || versionCode < min)),
    updateUrl: u.updateUrl ?? u.apkUrl ?? '', releaseNotes: u.releaseNotes ?? [],
  };
}, { auth: false, bare: true });

// Sends size bytes produced by body(start, end) honouring a single `Range: bytes=` range.
function sendRanged(req, res, size, type, body) {
  res.set({ 'Accept-Ranges': 'bytes', 'Content-Type': type });
  const range = req.get('range');
  let start = 0;
  let end = size - 1;
  if (range) {
    const m = /^bytes=(\d*)-(\d*)$/.exec(range.trim());
    if (m && m[1] === '' && m[2] !== '') {
      start = Math.max(0, size - Number(m[2]));
    } else if (m && m[1] !== '') {
      start = Number(m[1]);
      if (m[2] !== '') end = Math.min(Number(m[2]), size - 1);
    } else {
      start = Infinity;
    }
    if (start >= size || start > end) {
      res.status(416).set('Content-Range', `bytes */${size}`).end();
      return;
    }
    res.status(206).set('Content-Range', `bytes ${start}-${end}/${size}`);
  }
  res.set('Content-Length', String(Math.max(0, end - start + 1)));
  if (req.method === 'HEAD' || size === 0) {
    res.end();
    return;
  }
  const out = body(start, end);
  if (Buffer.isBuffer(out)) res.end(out);
  else out.pipe(res);
}

app.get('/files/:name', (req, res, next) => {
  try {
    const fp = filePath(req.params.name);
    if (!fs.existsSync(fp) || !fs.statSync(fp).isFile()) fail(404, 1404, 'no such file');
    const type = fp.endsWith('.apk') ? 'application/vnd.android.package-archive' : 'application/octet-stream';
    sendRanged(req, res, fs.statSync(fp).size, type, (start, end) => fs.createReadStream(fp, { start, end }));
  } catch (err) {
    next(err);
  }
});

// ------------------------------------------------ groups

route('get', '/groups', ({ me }) => ({
  groups: groupsOf(me.id).sort((a, b) => b.createdAt - a.createdAt).map(groupDto),
}));

function groupSettings(g, body, creating) {
  if (creating || body.name !== undefined) {
    const name = str(body.name).trim();
    if (!name || [...name].length > 32) fail(400, 1201, '频道名称须为 1–32 个字符');
    g.name = name;
  }
  if (body.isPublic !== undefined) g.isPublic = body.isPublic === true;
  if (body.transmitProtectionSeconds !== undefined) {
    const s = body.transmitProtectionSeconds;
    if (s !== null && !(Number.isInteger(s) && s >= 0 && s <= 3600)) fail(400, 1201, '发射保护时长无效');
    g.transmitProtectionSeconds = s;
  }
  if (body.emergencyEnabled !== undefined) g.emergencyEnabled = body.emergencyEnabled === true;
  if (body.emergencyMaxSeconds !== undefined) g.emergencyMaxSeconds = body.emergencyMaxSeconds === 120 ? 120 : 60;
  if (body.joinPolicy != null) g.joinPolicy = body.joinPolicy === 'approval' ? 'approval' : 'open';
  if (body.directCallPolicy != null) {
    if (!['all_members', 'admins_only', 'disabled'].includes(body.directCallPolicy)) fail(400, 1201, '单呼策略无效');
    g.directCallPolicy = body.directCallPolicy;
  }
}

route('post', '/groups', ({ body, me }) => {
  const g = {
    id: uuid(), name: '', isPublic: false, inviteCode: uniqueCode(), createdBy: me.id, ownerId: me.id,
    createdAt: now(), transmitProtectionSeconds: null, emergencyEnabled: true, emergencyMaxSeconds: 60,
    joinPolicy: 'open', directCallPolicy: 'admins_only', members: new Map(),
  };
  groupSettings(g, body, true);
  g.members.set(me.id, { role: 'owner', joinedAt: now(), joinedVia: 'create', remark: null });
  groups.set(g.id, g);
  groupCodes.set(g.inviteCode, g.id);
  return groupDto(g);
});

route('get', '/groups/search', ({ q }) => {
  const term = str(q.q).trim().toLowerCase();
  const hits = [...groups.values()].filter((g) => g.isPublic &&
    (!term || g.name.toLowerCase().includes(term) || g.id === term || g.inviteCode === term));
  return { groups: hits.sort((a, b) => b.members.size - a.members.size).slice(0, 50).map(groupDto) };
});

route('post', '/groups/join-by-code', ({ body, me }) => {
  const code = str(body.code ?? body.inviteCode).trim().toUpperCase();
  if (groupCodes.has(code)) return acceptInvite(me, 'group_code', code);
  const inv = invites.get(code);
  if (!inv) fail(404, 1207, '频道码无效');
  if (!inviteUsable(inv)) fail(410, 1207, '频道码已过期');
  return acceptInvite(me, 'code', code);
});

route('get', '/groups/by-invite/:code', ({ p }) => {
  const code = str(p.code).trim().toUpperCase();
  const { g } = resolveInvite(groupCodes.has(code) ? 'group_code' : 'code', code);
  return {
    id: g.id, name: g.name, isPublic: g.isPublic, tenantId: TENANT, inviteCode: g.inviteCode, createdBy: g.createdBy,
    ownerId: g.ownerId, memberCount: g.members.size, createdAt: iso(g.createdAt),
  };
});

route('get', '/groups/invite-preview', ({ q }) => {
  const kind = str(q.kind);
  const { g, inviterId, direct } = resolveInvite(kind, q.value);
  return {
    kind, groupId: g.id, name: g.name, isPublic: g.isPublic, memberCount: g.members.size,
    inviterName: nameOf(inviterId), joinPolicy: g.joinPolicy, note: direct ? '' : '加入需频道主或管理员审批',
  };
});

route('post', '/groups/invite-accept', ({ body, me }) => acceptInvite(me, str(body.kind), body.value));

// The app posts share-link join requests to groups//join-request (empty id), so the id is optional.
route('post', /^\/groups\/([^/]*)\/join-request$/, ({ body, p, me }) => {
  const link = shareLinks.get(str(body.token).trim().toLowerCase());
  if (!link || link.expireAt <= now() || !groups.has(link.groupId)) fail(404, 1207, '邀请已失效或频道不可用');
  if (p[0] && p[0] !== link.groupId) fail(400, 1207, '邀请与频道不匹配');
  const r = joinOrRequest(groups.get(link.groupId), me.id, 'share', link.shareRole === 'OWNER');
  return {
    code: 0, message: 'ok',
    data: { groupId: link.groupId, shareRole: link.shareRole, directJoin: !r.pending, joinRequestId: r.joinRequestId },
  };
}, { bare: true });

route('get', '/groups/:id', ({ p, me }) => {
  const g = memberGroup(p.id, me);
  return { group: groupDto(g), members: membersOf(g) };
});

route('patch', '/groups/:id', ({ p, body, me }) => {
  const g = managedGroup(p.id, me);
  const next = { ...g };
  groupSettings(next, body, false);
  Object.assign(g, next);
  return groupDto(g);
});

route('post', '/groups/:id/leave', ({ p, me }) => {
  const g = memberGroup(p.id, me);
  if (g.ownerId === me.id) fail(409, 1206, '频道主请先转让频道或解散频道');
  removeMember(g, me.id);
  return OK;
});

route('post', '/groups/:id/owner-exit', ({ p, body, me }) => {
  const g = ownedGroup(p.id, me);
  let heir = str(body.transferToUserId);
  if (heir) {
    if (heir === me.id) fail(400, 1203, '不能转让给自己');
    targetMember(g, heir);
  } else {
    heir = [...g.members.entries()].filter(([u]) => u !== me.id)
      .sort(([, a], [, b]) => ROLE_ORDER[a.role] - ROLE_ORDER[b.role] || a.joinedAt - b.joinedAt)[0]?.[0];
  }
  if (!heir) {
    dissolveGroup(g);
    return { mode: 'dissolved', newOwnerId: null };
  }
  setOwner(g, heir, 'member');
  removeMember(g, me.id);
  return { mode: 'left', newOwnerId: heir };
});

route('post', '/groups/:id/owner-transfer', ({ p, body, me }) => {
  const g = ownedGroup(p.id, me);
  const heir = str(body.transferToUserId);
  if (heir === me.id) fail(400, 1203, '不能转让给自己');
  targetMember(g, heir);
  setOwner(g, heir, 'admin');
  pushPresence(g);
  return { mode: 'transferred', newOwnerId: heir };
});

route('post', '/groups/:id/dissolve', ({ p, body, me }) => {
  const g = ownedGroup(p.id, me);
  if (body.confirm !== true) fail(400, 1205, '请确认解散频道');
  dissolveGroup(g);
  return OK;
});

route('get', '/groups/:id/members', ({ p, me }) => ({ members: membersOf(memberGroup(p.id, me)) }));

route('patch', '/groups/:id/members/:userId/role', ({ p, body, me }) => {
  const g = ownedGroup(p.id, me);
  const m = targetMember(g, p.userId);
  if (!['admin', 'member'].includes(body.role)) fail(400, 1203, '角色只能是 admin 或 member');
  if (m.role === 'owner') fail(400, 1203, '不能修改频道主的角色，请使用转让');
  m.role = body.role;
  return { member: memberDto(g, p.userId) };
});

route('patch', '/groups/:id/members/:userId/remark', ({ p, body, me }) => {
  const g = memberGroup(p.id, me);
  const m = targetMember(g, p.userId);
  if (p.userId !== me.id && !isManager(g, me.id)) fail(403, 1202, '仅频道主和管理员可修改他人备注');
  const remark = str(body.remark).trim();
  if ([...remark].length > 32) fail(400, 1203, '备注最多 32 个字符');
  m.remark = remark || null;
  return { member: memberDto(g, p.userId) };
});

route('delete', '/groups/:id/members/:userId', ({ p, me }) => {
  const g = managedGroup(p.id, me);
  const m = targetMember(g, p.userId);
  if (p.userId === me.id || m.role === 'owner') fail(403, 1202, '不能移除自己或频道主');
  if (g.ownerId !== me.id && m.role !== 'member') fail(403, 1202, '管理员只能移除普通成员');
  removeMember(g, p.userId);
  return OK;
});

route('post', '/groups/:id/join', ({ p, me }) => {
  const g = findGroup(p.id);
  if (!g.isPublic && !g.members.has(me.id)) fail(403, 1208, '该频道未公开，请使用频道码加入');
  const r = joinOrRequest(g, me.id, 'search', g.joinPolicy !== 'approval');
  return { groupId: g.id, memberId: r.pending ? null : me.id, pending: r.pending, joinRequestId: r.joinRequestId };
});

route('get', '/groups/:id/invites', ({ p, me }) => {
  const g = memberGroup(p.id, me);
  return { invites: [...invites.values()].filter((i) => i.groupId === g.id).map(inviteDto) };
});

route('post', '/groups/:id/invites', ({ p, me }) => {
  const g = memberGroup(p.id, me);
  const inv = {
    id: uuid(), code: uniqueCode(), groupId: g.id, createdBy: me.id, createdAt: now(), expiresAt: now() + 7 * DAY,
    maxUses: null, usedCount: 0,
  };
  invites.set(inv.code, inv);
  return inviteDto(inv);
});

route('post', '/groups/:id/share-link', ({ p, me }) => {
  const g = memberGroup(p.id, me);
  const link = {
    token: rand(32), groupId: g.id, createdBy: me.id, shareRole: g.members.get(me.id).role.toUpperCase(),
    expireAt: now() + 7 * DAY,
  };
  shareLinks.set(link.token, link);
  return {
    code: 0, message: 'ok',
    data: { url: `${INVITE_HOST}/invite/share/${link.token}`, shareRole: link.shareRole, expireAt: iso(link.expireAt) },
  };
}, { bare: true });

route('get', '/groups/:id/join-requests', ({ p, me }) => {
  const g = managedGroup(p.id, me);
  // Only waiting requests: the screen reads every listed one as pending.
  const requests = [...joinRequests.values()].filter((r) => r.groupId === g.id)
    .sort((a, b) => b.createdAt - a.createdAt).map(joinRequestDto).filter((r) => r.status === 'pending');
  return { code: 0, message: 'ok', data: { requests } };
}, { bare: true });

function decideJoinRequest(p, me, approve) {
  const g = managedGroup(p.id, me);
  const r = joinRequests.get(p.reqId);
  if (!r || r.groupId !== g.id) fail(404, 1209, '申请不存在');
  joinRequestDto(r);
  if (r.status !== 'pending') fail(409, 1209, '该申请已处理或已过期');
  r.status = approve ? 'approved' : 'rejected';
  r.decidedBy = me.id;
  if (approve && users.has(r.applicantId)) addMember(g, r.applicantId, r.via || 'request');
  return OK;
}
route('post', '/groups/:id/join-request/:reqId/approve', ({ p, me }) => decideJoinRequest(p, me, true));
route('post', '/groups/:id/join-request/:reqId/reject', ({ p, me }) => decideJoinRequest(p, me, false));

route('post', '/groups/:id/emergency', ({ p, body, me }) => {
  const g = memberGroup(p.id, me);
  if (!g.emergencyEnabled) fail(403, 1210, '本频道未开启紧急报警');
  const l = body.location;
  const location = l && Number.isFinite(l.latitude) && Number.isFinite(l.longitude)
    ? { latitude: l.latitude, longitude: l.longitude, accuracyMeters: l.accuracyMeters ?? null, capturedAt: l.capturedAt ?? null }
    : null;
  log(`emergency in group ${g.id} by ${me.id}`);
  return { ok: true, groupId: g.id, userId: me.id, ttl: g.emergencyMaxSeconds, location };
});

// ------------------------------------------------ talk (floor) v2 and v1

route('post', '/ptt/v2/floor/:cid/acquire', ({ p, body, me }) => acquireFloor(p.cid, me, body));
route('post', '/ptt/v2/floor/:cid/heartbeat', ({ p, body, me }) => heartbeatFloor(p.cid, me, body));
route('post', '/ptt/v2/floor/:cid/release', ({ p, body, me }) => releaseFloor(p.cid, me, body));
route('get', '/ptt/v2/floor/:cid', ({ p, me }) => {
  conversationFor(p.cid, me);
  return { speakerId: activeFloor(p.cid)?.speakerId || null };
});

route('post', '/ptt/v2/floor/:cid/livekit-token', ({ p, body, me }) => {
  const conv = conversationFor(p.cid, me);
  if (conv.type === 'direct') {
    const call = acceptedCall(p.cid);
    if (!call || (body.callId && body.callId !== call.callId)) fail(409, 1507, '通话状态已变化');
    const first = call.joined.size < 2;
    call.joined.add(me.id);
    if (first && call.joined.size === 2) emitCall(call, 'voice_ready');
  }
  return { token: mediaToken(p.cid, me, true) };
});

route('post', '/ptt/floor/:gid/acquire', ({ p, me }) => {
  memberGroup(p.gid, me);
  return acquireFloor(p.gid, me, {});
});
route('post', '/ptt/floor/:gid/heartbeat', ({ p, me }) => heartbeatFloor(memberGroup(p.gid, me).id, me, {}));
route('post', '/ptt/floor/:gid/release', ({ p, me }) => releaseFloor(memberGroup(p.gid, me).id, me, {}));
route('post', '/ptt/floor/:gid/listener-token', ({ p, me }) => ({ token: mediaToken(memberGroup(p.gid, me).id, me, false) }));
route('get', '/ptt/floor/:gid', ({ p, me }) => ({ speakerId: activeFloor(memberGroup(p.gid, me).id)?.speakerId || null }));

// ------------------------------------------------ recordings and messages

route('get', '/recording/list', ({ q, me }) => {
  const ids = q.groupId ? [conversationFor(str(q.groupId), me).id]
    : [...groupsOf(me.id).map((g) => g.id), ...[...conversations.values()].filter((c) => c.members.includes(me.id)).map((c) => c.conversationId)];
  const list = [...recordings.values()].filter((r) => ids.includes(r.groupId)).reverse();
  return { recordings: list.map((r) => ({ ...r })) };
});

const recordingSig = (id, exp) => crypto.createHmac('sha256', opt.jwtSecret).update(`rec:${id}:${exp}`).digest('hex');

route('get', '/recording/:id/playback-url', ({ req, p, me }) => {
  const rec = recordings.get(p.id);
  if (!rec) fail(404, 1601, '录音不存在');
  conversationFor(rec.groupId, me);
  if (rec.status !== 'completed') fail(409, 1602, '录音尚未结束');
  const exp = now() + 3600000;
  return { url: `${baseUrl(req)}/recording-files/${rec.id}.wav?exp=${exp}&sig=${recordingSig(rec.id, exp)}`, expiresAt: iso(exp) };
});

// Recordings hold no audio here (there is no media server), so playback serves silence of the right length.
app.get('/recording-files/:file', (req, res, next) => {
  try {
    const id = str(req.params.file).replace(/\.wav$/, '');
    const exp = Number(req.query.exp);
    const sig = str(req.query.sig);
    const rec = recordings.get(id);
    const expected = recordingSig(id, exp);
    if (!rec || !(exp > now()) || sig.length !== expected.length ||
      !crypto.timingSafeEqual(Buffer.from(sig), Buffer.from(expected))) fail(403, 1603, '播放链接无效或已过期');
    const rate = 8000;
    const dataBytes = Math.min(rec.durationSeconds || 1, 600) * rate * 2;
    const wav = Buffer.alloc(44 + dataBytes);
    wav.write('RIFF', 0);
    wav.writeUInt32LE(36 + dataBytes, 4);
    wav.write('WAVEfmt ', 8);
    wav.writeUInt32LE(16, 16);
    wav.writeUInt16LE(1, 20);
    wav.writeUInt16LE(1, 22);
    wav.writeUInt32LE(rate, 24);
    wav.writeUInt32LE(rate * 2, 28);
    wav.writeUInt16LE(2, 32);
    wav.writeUInt16LE(16, 34);
    wav.write('data', 36);
    wav.writeUInt32LE(dataBytes, 40);
    sendRanged(req, res, wav.length, 'audio/wav', (start, end) => wav.subarray(start, end + 1));
  } catch (err) {
    next(err);
  }
});

route('get', '/messages', ({ q, me }) => {
  const conv = conversationFor(str(q.conversationId), me);
  const scope = str(q.scope) || 'all';
  return messages.filter((m) => m.conversationId === conv.id &&
    (scope === 'pending' ? m.status === 'pending' : scope === 'sent' ? m.senderId === me.id : true));
});

// ------------------------------------------------ direct calls

route('post', '/direct-calls', ({ body, me }) => {
  const g = memberGroup(str(body.sourceGroupId), me);
  const targetId = str(body.targetUserId);
  if (targetId === me.id) fail(400, 1500, '不能呼叫自己');
  if (!g.members.has(targetId)) fail(404, 1501, '对方不在该频道中');
  if (g.directCallPolicy === 'disabled') fail(403, 1505, '本频道已关闭私密呼叫');
  if (g.directCallPolicy === 'admins_only' && !isManager(g, me.id)) fail(403, 1505, '仅频道主和管理员可发起私密呼叫');
  if (activeCallOf(me.id)) fail(409, 1506, '你已有私密呼叫');
  if (holdsAnyFloor(me.id)) fail(409, 1506, '你正在讲话');
  if (!isOnline(targetId)) fail(409, 1504, '对方不在线');
  if (activeCallOf(targetId)) fail(409, 1506, '对方正在私密对讲');
  if (holdsAnyFloor(targetId)) fail(409, 1506, '对方正在讲话');
  const pair = [me.id, targetId].sort();
  const conversationId = `dm_${sha256(pair.join(':')).slice(0, 24)}`;
  if (!conversations.has(conversationId)) conversations.set(conversationId, { conversationId, members: pair });
  const t = now();
  const call = {
    callId: uuid(), conversationId, sourceGroupId: g.id, callerUserId: me.id, targetUserId: targetId,
    state: 'ringing', createdAt: t, expiresAt: t + opt.ringTimeout * 1000, joined: new Set(),
  };
  call.timer = setTimeout(() => call.state === 'ringing' && finishCall(call, 'timeout'), opt.ringTimeout * 1000);
  calls.set(call.callId, call);
  emitCall(call, 'incoming', [targetId]);
  emitCall(call, 'ringing', [me.id]);
  return { call: callDto(call), conversation: conversationDto(conversations.get(conversationId), me) };
});

route('get', '/direct-calls/active', ({ me }) => {
  const call = activeCallOf(me.id);
  return { active: call ? { call: callDto(call), role: call.callerUserId === me.id ? 'caller' : 'target' } : null };
});

route('post', '/direct-calls/:callId/accept', ({ p, me }) => {
  const call = callFor(p.callId, me, 'target');
  requireState(call, 'ringing');
  if (holdsAnyFloor(me.id)) fail(409, 1506, '你正在讲话');
  call.state = 'accepted';
  call.acceptedAt = now();
  clearTimeout(call.timer);
  emitCall(call, 'accepted');
  return { call: callDto(call) };
});

route('post', '/direct-calls/:callId/reject', ({ p, me }) => {
  const call = callFor(p.callId, me, 'target');
  requireState(call, 'ringing');
  finishCall(call, 'rejected');
  return { call: callDto(call) };
});

route('post', '/direct-calls/:callId/cancel', ({ p, me }) => {
  const call = callFor(p.callId, me, 'caller');
  requireState(call, 'ringing');
  finishCall(call, 'cancelled');
  return { call: callDto(call) };
});

route('post', '/direct-calls/:callId/end', ({ p, me }) => {
  const call = callFor(p.callId, me);
  if (ACTIVE_CALL_STATES.includes(call.state)) finishCall(call, 'ended');
  return { call: callDto(call) };
});

route('post', '/direct-calls/:callId/timeout', ({ p, me }) => {
  const call = callFor(p.callId, me);
  if (call.state === 'ringing') finishCall(call, 'timeout');
  else if (call.state !== 'timeout') requireState(call, 'ringing');
  return { call: callDto(call) };
});

route('get', '/direct-calls/:callId/voice-readiness', ({ p, me }) => {
  const call = callFor(p.callId, me);
  if (call.state === 'ringing') return { ready: false, reason: 'not_accepted', retryAfterMs: 500 };
  if (call.state !== 'accepted') return { ready: false, reason: call.state, retryAfterMs: 0 };
  if (call.joined.size < 2) return { ready: false, reason: 'waiting_peer', retryAfterMs: 300 };
  return { ready: true, reason: 'ready', retryAfterMs: 0 };
});

// ------------------------------------------------ test-only hooks

app.post('/__test/app-update', (req, res) => {
  const body = req.body && typeof req.body === 'object' && !Array.isArray(req.body) ? req.body : {};
  appUpdate = Object.keys(body).length ? body : null;
  res.json({ code: 0, message: 'ok', data: { appUpdate } });
});
app.delete('/__test/app-update', (req, res) => {
  appUpdate = null;
  res.json({ code: 0, message: 'ok', data: { appUpdate } });
});
app.put('/__test/files/:name', express.raw({ type: () => true, limit: '1gb' }), (req, res, next) => {
  try {
    const fp = filePath(req.params.name);
    fs.writeFileSync(fp, Buffer.isBuffer(req.body) ? req.body : Buffer.alloc(0));
    res.json({ code: 0, message: 'ok', data: { name: req.params.name, url: `${baseUrl(req)}/files/${req.params.name}`, ...fileDigest(fp) } });
  } catch (err) {
    next(err);
  }
});
app.get('/__test/mail', (req, res) => {
  const to = str(req.query.to).trim().toLowerCase();
  const last = lastCodeTo.get(to);
  if (!last) return res.status(404).json({ code: 1404, message: `no code sent to ${to}`, data: null });
  res.json({ code: 0, message: 'ok', data: { to, ...last, at: iso(last.at) } });
});

app.get('/__test/devices', (req, res) => {
  const userId = usersByEmail.get(str(req.query.email).trim().toLowerCase());
  res.json({ code: 0, message: 'ok', data: [...devices.values()].filter((d) => d.userId === userId) });
});

// ------------------------------------------------ fallbacks

app.use((req, res) => res.status(404).json({ code: 1404, message: `no route ${req.method} ${req.path}`, data: null }));
app.use((err, req, res, next) => { // eslint-disable-line no-unused-vars
  if (err instanceof ApiError) return res.status(err.status).json({ code: err.code, message: err.message, data: null });
  if (err.type === 'entity.parse.failed') return res.status(400).json({ code: 1001, message: 'invalid JSON body', data: null });
  if (err.status >= 400 && err.status < 500) return res.status(err.status).json({ code: 1001, message: err.message, data: null });
  log(`error on ${req.method} ${req.path}: ${err.stack || err}`);
  res.status(500).json({ code: 1000, message: 'internal error', data: null });
});

// ---------------------------------------------------------------- Socket.IO

function onSocket(socket) {
  const userId = socket.data.userId;
  socket.join([`user:${userId}`, `sid:${socket.data.sid}`]);
  if (!online.has(userId)) online.set(userId, new Set());
  online.get(userId).add(socket.id);
  if (online.get(userId).size === 1) {
    deliverPending(userId);
    groupsOf(userId).forEach(pushPresence);
  }

  const groupIdOf = (payload) => (typeof payload === 'string' ? payload : str(payload?.groupId));
  const ack = (args, value) => {
    const cb = args.find((a) => typeof a === 'function');
    if (cb) cb(value);
  };
  const subscribe = (prefix, withSnapshot) => (payload, ...rest) => {
    const g = groups.get(groupIdOf(payload));
    if (!g || !g.members.has(userId)) return ack([payload, ...rest], { ok: false, code: 1005 });
    socket.join(`${prefix}:${g.id}`);
    if (withSnapshot) socket.emit('presence_changed', presenceOf(g));
    ack([payload, ...rest], { ok: true });
  };
  const unsubscribe = (prefix) => (payload, ...rest) => {
    socket.leave(`${prefix}:${groupIdOf(payload)}`);
    ack([payload, ...rest], { ok: true });
  };

  socket.on('presence:watch', subscribe('watch', true));
  socket.on('presence:unwatch', unsubscribe('watch'));
  socket.on('room:join', subscribe('group', false));
  socket.on('room:leave', unsubscribe('group'));
  socket.on('heartbeat', (...a) => {
    socket.data.lastHeartbeat = now();
    ack(a, { ok: true, ts: now() });
  });
  socket.on('disconnect', () => {
    const set = online.get(userId);
    if (!set) return;
    set.delete(socket.id);
    if (set.size === 0) {
      online.delete(userId);
      groupsOf(userId).forEach(pushPresence);
    }
  });
}

function attachSocketIo(server) {
  const sio = new Server(server, { path: '/socket.io', serveClient: false });
  sio.use((socket, next) => {
    const { auth, query, headers } = socket.handshake;
    const token = str(auth?.token) || str(query?.token) || str(headers.authorization).replace(/^Bearer\s+/i, '');
    try {
      const { user, session } = checkAccess(token);
      socket.data.userId = user.id;
      socket.data.sid = session.sid;
      next();
    } catch (e) {
      const kicked = e.code === 1105;
      const err = new Error(kicked ? 'session kicked (1105): 401 unauthorized' : 'unauthorized (1104): invalid or expired token');
      err.data = kicked ? { code: 1105, statusCode: 401 } : { code: 1104 };
      next(err);
    }
  });
  sio.on('connection', onSocket);
  return sio;
}

// ---------------------------------------------------------------- start and stop

const server = opt.tlsCert
  ? https.createServer({ cert: fs.readFileSync(opt.tlsCert), key: fs.readFileSync(opt.tlsKey) }, app)
  : http.createServer(app);
io = attachSocketIo(server);

// Lapsed floor leases end on their own (finishing their recording) even if nobody asks.
const sweeper = setInterval(() => [...floors.keys()].forEach(activeFloor), 1000);
sweeper.unref();

server.on('error', (err) => {
  process.stderr.write(`cannot listen: ${err.message}\n`);
  process.exit(1);
});
server.listen(opt.port, '127.0.0.1', () => {
  say(`listening 127.0.0.1:${server.address().port}`);
  log(`${opt.tlsCert ? 'https' : 'http'} on 127.0.0.1:${server.address().port}, files in ${filesDir}`);
});

let stopping = false;
function stop(signal) {
  if (stopping) return;
  stopping = true;
  log(`${signal}: stopping`);
  for (const call of calls.values()) clearTimeout(call.timer);
  io.close(() => process.exit(0));
  server.closeAllConnections();
  setTimeout(() => process.exit(0), 2000).unref();
}
process.on('SIGTERM', () => stop('SIGTERM'));
process.on('SIGINT', () => stop('SIGINT'));
