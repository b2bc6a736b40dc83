-- Test XMPP server for .ci/prosody-start: loopback only, plain auth without TLS, no in-band registration.
-- Accounts are made with `prosodyctl --config .ci/prosody.cfg.lua register <user> localhost <password>`.
data_path = "/tmp/prosody-ci"
pidfile = "/tmp/prosody-ci/prosody.pid"
log = { info = "/tmp/prosody-ci/prosody.log" }
certificates = "/tmp/prosody-ci"
interfaces = { "127.0.0.1", "::1" }
c2s_ports = { 5222 }
s2s_ports = { }
modules_enabled = { "roster", "saslauth", "disco", "ping", "offline", "private", "posix" }
modules_disabled = { "s2s", "tls" }
allow_registration = false
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"
VirtualHost "localhost"
Component "conference.localhost" "muc"
