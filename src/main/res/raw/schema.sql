CREATE TABLE app (id TEXT, name TEXT, privacyurl TEXT, cookiedomain TEXT);
CREATE TABLE events (id TEXT, appid TEXT, name TEXT, timezone TEXT, timestamp TEXT, permissions TEXT, launcherview TEXT, androiddigitalpass TEXT, externalurl TEXT);
CREATE TABLE appearance (appid TEXT, type TEXT, controlname TEXT, value TEXT);
CREATE TABLE eventappearance (type TEXT, controlname TEXT, value TEXT);
CREATE TABLE languages (appid TEXT, language TEXT);
CREATE TABLE eventlanguages (eventid TEXT, language TEXT);
CREATE TABLE strings (appid TEXT, eventid TEXT, key TEXT, value TEXT);
CREATE TABLE launchers (id TEXT, eventid TEXT, moduletypeid TEXT, title TEXT, order_value TEXT, allowaddtoconfbag TEXT, groupid TEXT, internetrequired TEXT, locationservicesrequired TEXT, displaytype TEXT, mobileurl TEXT, splashscreenurl TEXT);
CREATE TABLE registrant (id TEXT, eventid TEXT, firstname TEXT, name TEXT, company TEXT, function TEXT, email TEXT, phonenr TEXT, address TEXT, country TEXT, description TEXT, imageurl TEXT, reg_roles TEXT, scancode TEXT, visibleinchat TEXT, isdeleted TEXT, pubnubchannelid TEXT, pubnubchannellastmessagedate TEXT, lastmessage TEXT, lastmessagedate TEXT, lastmessageauthor TEXT, unreadcount TEXT);
