// Stand-in for Web3Modal's com.walletconnect.web3.modal.client.Modal (the served web3modal 1.5.3 has
// an abstract ApprovedSession without these getters): only the model classes and getters the
// WalletConnect helper reads, holding the values the modal hands to its delegate.
package com.walletconnect.web3.modal.client;

import com.walletconnect.android.Core;

import java.util.List;
import java.util.Map;

/**
 * Plain holders for session data: each constructor stores its arguments as given and each getter
 * returns them unchanged, so whoever builds these objects chooses every value. Nulls are accepted
 * everywhere in this stub, while the library's Kotlin classes reject null for their non-null
 * parameters when they are built.
 */
public final class Modal {
    public static final class Model {
        public static final class ApprovedSession {
            private final String topic;
            private final Core.Model.AppMetaData metaData;
            private final Map<String, Namespace.Session> namespaces;
            private final List<String> accounts;

            public ApprovedSession(String topic, Core.Model.AppMetaData metaData, Map<String, Namespace.Session> namespaces, List<String> accounts) {
                this.topic = topic;
                this.metaData = metaData;
                this.namespaces = namespaces;
                this.accounts = accounts;
            }

            public String getTopic() {
                return topic;
            }

            public Core.Model.AppMetaData getMetaData() {
                return metaData;
            }

            public Map<String, Namespace.Session> getNamespaces() {
                return namespaces;
            }

            public List<String> getAccounts() {
                return accounts;
            }
        }

        public static final class RejectedSession {
            private final String topic;
            private final String reason;

            public RejectedSession(String topic, String reason) {
                this.topic = topic;
                this.reason = reason;
            }

            public String getTopic() {
                return topic;
            }

            public String getReason() {
                return reason;
            }
        }

        public static final class UpdatedSession {
            private final String topic;
            private final Map<String, Namespace.Session> namespaces;

            public UpdatedSession(String topic, Map<String, Namespace.Session> namespaces) {
                this.topic = topic;
                this.namespaces = namespaces;
            }

            public String getTopic() {
                return topic;
            }

            public Map<String, Namespace.Session> getNamespaces() {
                return namespaces;
            }
        }

        /**
         * This stub declares the class abstract, not sealed as in the library, so Success and
         * Error are not the only subclasses the compiler allows here.
         */
        public abstract static class DeletedSession {
            public static final class Success extends DeletedSession {
                private final String topic;
                private final String reason;

                public Success(String topic, String reason) {
                    this.topic = topic;
                    this.reason = reason;
                }

                public String getTopic() {
                    return topic;
                }

                public String getReason() {
                    return reason;
                }
            }

            public static final class Error extends DeletedSession {
                private final Throwable error;

                public Error(Throwable error) {
                    this.error = error;
                }

                public Throwable getError() {
                    return error;
                }
            }
        }

        public static final class Session {
            private final String pairingTopic;
            private final String topic;
            private final long expiry;
            private final Map<String, Namespace.Session> namespaces;
            private final Core.Model.AppMetaData metaData;
            private final String redirect;

            public Session(String pairingTopic, String topic, long expiry, Map<String, Namespace.Session> namespaces, Core.Model.AppMetaData metaData, String redirect) {
                this.pairingTopic = pairingTopic;
                this.topic = topic;
                this.expiry = expiry;
                this.namespaces = namespaces;
                this.metaData = metaData;
                this.redirect = redirect;
            }

            public String getPairingTopic() {
                return pairingTopic;
            }

            public String getTopic() {
                return topic;
            }

            public long getExpiry() {
                return expiry;
            }

            public Map<String, Namespace.Session> getNamespaces() {
                return namespaces;
            }

            public Core.Model.AppMetaData getMetaData() {
                return metaData;
            }

            public String getRedirect() {
                return redirect;
            }
        }

        public static final class SessionEvent {
            private final String name;
            private final String data;

            public SessionEvent(String name, String data) {
                this.name = name;
                this.data = data;
            }

            public String getName() {
                return name;
            }

            public String getData() {
                return data;
            }
        }

        public static final class SessionRequestResponse {
            private final String topic;
            private final String chainId;
            private final String method;
            private final JsonRpcResponse result;

            public SessionRequestResponse(String topic, String chainId, String method, JsonRpcResponse result) {
                this.topic = topic;
                this.chainId = chainId;
                this.method = method;
                this.result = result;
            }

            public String getTopic() {
                return topic;
            }

            public String getChainId() {
                return chainId;
            }

            public String getMethod() {
                return method;
            }

            public JsonRpcResponse getResult() {
                return result;
            }
        }

        public static final class JsonRpcResponse {
            private final long id;
            private final String jsonrpc;

            public JsonRpcResponse(long id, String jsonrpc) {
                this.id = id;
                this.jsonrpc = jsonrpc;
            }

            public long getId() {
                return id;
            }

            public String getJsonrpc() {
                return jsonrpc;
            }
        }

        public static final class Namespace {
            public static final class Session {
                private final List<String> chains;
                private final List<String> accounts;
                private final List<String> methods;
                private final List<String> events;

                public Session(List<String> chains, List<String> accounts, List<String> methods, List<String> events) {
                    this.chains = chains;
                    this.accounts = accounts;
                    this.methods = methods;
                    this.events = events;
                }

                public List<String> getChains() {
                    return chains;
                }

                public List<String> getAccounts() {
                    return accounts;
                }

                public List<String> getMethods() {
                    return methods;
                }

                public List<String> getEvents() {
                    return events;
                }
            }
        }

        public static final class ConnectionState {
            private final boolean isAvailable;

            public ConnectionState(boolean isAvailable) {
                this.isAvailable = isAvailable;
            }

            public boolean isAvailable() {
                return isAvailable;
            }
        }
    }
}
