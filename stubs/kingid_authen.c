/*
 * Stand-in for the native library kingid_authen and the sign-in server behind it.
 *
 * The real library and its server can't be had here. This JNI library holds only the natives of
 * com.solvevia.kingidsdk.KingIdAuthentication that the Java code calls, with the argument order that
 * its callers use, and keeps the server's state (issued tokens, accounts signed in on each device) in
 * memory for the life of the process. Every answer is computed from the arguments and that state.
 * The Maven build compiles it with gcc into libkingid_authen.so (build/AndroidBuild.java).
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_ENTRIES 256

typedef struct {
    char *token;
    char *account;
    int live;
} Token;

typedef struct {
    char *device;
    char *account;
} DeviceAccount;

static Token tokens[MAX_ENTRIES];
static int token_count;
static DeviceAccount device_accounts[MAX_ENTRIES];
static int device_account_count;
static unsigned long serial;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* A growing string buffer. */
typedef struct {
    char *data;
    size_t length;
    size_t capacity;
} Buffer;

static void append(Buffer *buffer, const char *text, size_t length) {
    if (buffer->length + length + 1 > buffer->capacity) {
        buffer->capacity = (buffer->length + length + 1) * 2;
        buffer->data = realloc(buffer->data, buffer->capacity);
    }
    memcpy(buffer->data + buffer->length, text, length);
    buffer->length += length;
    buffer->data[buffer->length] = '\0';
}

static void append_text(Buffer *buffer, const char *text) {
    append(buffer, text, strlen(text));
}

/* Appends text escaped for the inside of a JSON string. */
static void append_escaped(Buffer *buffer, const char *text) {
    char escaped[8];
    for (const unsigned char *c = (const unsigned char *) text; *c; c++) {
        if (*c == '"' || *c == '\\') {
            snprintf(escaped, sizeof escaped, "\\%c", *c);
        } else if (*c < 0x20) {
            snprintf(escaped, sizeof escaped, "\\u%04x", *c);
        } else {
            snprintf(escaped, sizeof escaped, "%c", *c);
        }
        append_text(buffer, escaped);
    }
}

/* Appends text as a JSON string, quotes included. */
static void append_json(Buffer *buffer, const char *text) {
    append_text(buffer, "\"");
    append_escaped(buffer, text);
    append_text(buffer, "\"");
}

/* Appends "&name=value" (or "?name=value" first), the value percent-encoded unless encoded is set. */
static void append_param(Buffer *buffer, const char *name, const char *value, int encoded) {
    char hex[4];
    append_text(buffer, strchr(buffer->data, '?') ? "&" : "?");
    append_text(buffer, name);
    append_text(buffer, "=");
    for (const unsigned char *c = (const unsigned char *) value; *c; c++) {
        if (encoded || (*c >= 'a' && *c <= 'z') || (*c >= 'A' && *c <= 'Z') || (*c >= '0' && *c <= '9')
                || strchr("-_.~", *c)) {
            append(buffer, (const char *) c, 1);
        } else {
            snprintf(hex, sizeof hex, "%%%02X", *c);
            append_text(buffer, hex);
        }
    }
}

/* A Java string as a new C string; null counts as empty. */
static char *string_of(JNIEnv *env, jstring value) {
    if (value == NULL) {
        return strdup("");
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

static jstring answer(JNIEnv *env, Buffer *buffer) {
    jstring result = (*env)->NewStringUTF(env, buffer->data);
    free(buffer->data);
    return result;
}

/* A new value of 16 hex digits: FNV-1a over the parts and a serial number. Call with the lock held. */
static char *new_value(const char *prefix, const char *first, const char *second) {
    uint64_t hash = 1469598103934665603ULL;
    char text[64];
    snprintf(text, sizeof text, "%lu", ++serial);
    const char *parts[] = {first, "\n", second, "\n", text};
    for (int i = 0; i < 5; i++) {
        for (const unsigned char *c = (const unsigned char *) parts[i]; *c; c++) {
            hash = (hash ^ *c) * 1099511628211ULL;
        }
    }
    snprintf(text, sizeof text, "%s%016llx", prefix, (unsigned long long) hash);
    return strdup(text);
}

/* The account of a live token, or NULL. Call with the lock held. */
static const char *live_account(const char *token) {
    for (int i = 0; i < token_count; i++) {
        if (tokens[i].live && strcmp(tokens[i].token, token) == 0) {
            return tokens[i].account;
        }
    }
    return NULL;
}

static const char *page_host(jboolean debug) {
    return debug ? "https://id.login-test.example" : "https://id.login-service.example";
}

JNIEXPORT jstring JNICALL Java_com_solvevia_kingidsdk_KingIdAuthentication_login(JNIEnv *env, jclass cls,
        jstring clientId, jboolean disableAuthViaPhone, jstring appInfo, jboolean debug, jstring language,
        jstring deviceInfo, jstring version, jstring timestamp, jstring clientSecret, jstring packageName,
        jstring key) {
    const char *names[] = {"client_id", "app_info", "lang", "device_info", "version", "timestamp", "package", "key"};
    jstring values[] = {clientId, appInfo, language, deviceInfo, version, timestamp, packageName, key};
    Buffer url = {0};
    append_text(&url, page_host(debug));
    append_text(&url, "/sdk/authorize");
    append_param(&url, "disable_phone", disableAuthViaPhone ? "true" : "false", 1);
    for (int i = 0; i < 8; i++) {
        char *value = string_of(env, values[i]);
        /* the caller sends the device info URL-encoded already */
        append_param(&url, names[i], value, values[i] == deviceInfo);
        free(value);
    }
    return answer(env, &url);
}

JNIEXPORT jstring JNICALL Java_com_solvevia_kingidsdk_KingIdAuthentication_getToken(JNIEnv *env, jclass cls,
        jstring clientId, jstring clientSecret, jstring baseUrl, jstring deviceKey, jstring deviceModel,
        jstring androidTag, jstring deviceId, jstring code, jstring state, jstring ids, jboolean debug) {
    char *client = string_of(env, clientId);
    char *authCode = string_of(env, code);
    char *account = string_of(env, ids);
    Buffer json = {0};
    if (*authCode == '\0' || *account == '\0') {
        append_text(&json, "{\"error\":\"invalid_grant\",\"message\":\"code and ids are required\"}");
        free(account);
    } else {
        pthread_mutex_lock(&lock);
        char *token = new_value("at_", client, authCode);
        if (token_count < MAX_ENTRIES) {
            tokens[token_count++] = (Token) {token, account, 1};
        }
        pthread_mutex_unlock(&lock);
        append_text(&json, "{\"access_token\":");
        append_json(&json, token);
        append_text(&json, ",\"account_id\":");
        append_json(&json, account);
        append_text(&json, "}");
    }
    free(client);
    free(authCode);
    return answer(env, &json);
}

JNIEXPORT jstring JNICALL Java_com_solvevia_kingidsdk_KingIdAuthentication_getUserInfo(JNIEnv *env, jclass cls,
        jstring accessToken, jboolean debug) {
    char *token = string_of(env, accessToken);
    Buffer json = {0};
    pthread_mutex_lock(&lock);
    const char *account = live_account(token);
    if (account == NULL) {
        append_text(&json, "{\"meta\":{\"signal\":0,\"message\":\"Access token is not valid or has expired.\","
                "\"error_code\":401}}");
    } else {
        append_text(&json, "{\"meta\":{\"signal\":1,\"message\":\"OK\",\"error_code\":0},\"data\":{\"id\":");
        append_json(&json, account);
        append_text(&json, ",\"full_name\":\"User ");
        append_escaped(&json, account);
        append_text(&json, "\",\"email\":\"user.");
        append_escaped(&json, account);
        append_text(&json, debug ? "@login-test.example\"}}" : "@login-service.example\"}}");
    }
    pthread_mutex_unlock(&lock);
    free(token);
    return answer(env, &json);
}

JNIEXPORT jstring JNICALL Java_com_solvevia_kingidsdk_KingIdAuthentication_logout(JNIEnv *env, jclass cls,
        jboolean debug) {
    char text[64];
    int ended = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < token_count; i++) {
        ended += tokens[i].live;
        tokens[i].live = 0;
    }
    pthread_mutex_unlock(&lock);
    snprintf(text, sizeof text, "{\"signal\":1,\"ended\":%d}", ended);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL Java_com_solvevia_kingidsdk_KingIdAuthentication_saveDeviceLogin(JNIEnv *env, jclass cls,
        jstring deviceKey, jstring accessToken, jstring clientId, jstring app, jstring time, jstring version,
        jstring keyVersion, jstring signature) {
    char *device = string_of(env, deviceKey);
    char *token = string_of(env, accessToken);
    int saved = 0;
    pthread_mutex_lock(&lock);
    const char *account = live_account(token);
    if (account != NULL) {
        saved = 1;
        for (int i = 0; i < device_account_count; i++) {
            if (strcmp(device_accounts[i].device, device) == 0 && strcmp(device_accounts[i].account, account) == 0) {
                saved = 0;
            }
        }
        if (saved && device_account_count < MAX_ENTRIES) {
            device_accounts[device_account_count++] = (DeviceAccount) {strdup(device), strdup(account)};
        }
    }
    pthread_mutex_unlock(&lock);
    free(device);
    free(token);
    return (*env)->NewStringUTF(env, account == NULL ? "{\"signal\":0}" : "{\"signal\":1}");
}

JNIEXPORT jstring JNICALL Java_com_solvevia_kingidsdk_KingIdAuthentication_getDeviceLogin(JNIEnv *env, jclass cls,
        jstring deviceId, jstring clientId, jstring key) {
    char *device = string_of(env, deviceId);
    char *client = string_of(env, clientId);
    Buffer json = {0};
    pthread_mutex_lock(&lock);
    char *code = new_value("qc_", device, client);
    append_text(&json, "{\"code\":");
    append_json(&json, code);
    append_text(&json, ",\"data\":[");
    int listed = 0;
    for (int i = 0; i < device_account_count; i++) {
        if (strcmp(device_accounts[i].device, device) == 0) {
            append_text(&json, listed++ ? ",{\"id\":" : "{\"id\":");
            append_json(&json, device_accounts[i].account);
            append_text(&json, ",\"full_name\":\"User ");
            append_escaped(&json, device_accounts[i].account);
            append_text(&json, "\"}");
        }
    }
    pthread_mutex_unlock(&lock);
    append_text(&json, "]}");
    free(code);
    free(device);
    free(client);
    return answer(env, &json);
}

JNIEXPORT jstring JNICALL Java_com_solvevia_kingidsdk_KingIdAuthentication_quickLogin(JNIEnv *env, jclass cls,
        jstring deviceId, jstring clientId, jstring accountId, jstring code, jstring timestamp, jboolean debug) {
    const char *names[] = {"device_id", "client_id", "account_id", "code", "timestamp"};
    jstring values[] = {deviceId, clientId, accountId, code, timestamp};
    Buffer url = {0};
    append_text(&url, page_host(debug));
    append_text(&url, "/sdk/quick-login");
    for (int i = 0; i < 5; i++) {
        char *value = string_of(env, values[i]);
        append_param(&url, names[i], value, 0);
        free(value);
    }
    return answer(env, &url);
}
