/*
 * Implements a protobuf-lite message with a nested Profile as field 1 and a name string as field
 * 2, covering its serialization, size computation and stream parsing. writeTo and the size method
 * a emit the same fields under the same skip rules, so a change to one must be made in the other
 * too. dynamicMethod dispatches every other operation the runtime asks for: new instances,
 * builders, merging, parsing and the lazily created parser.
 */
package unnamed;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;

public final class AccountMessage extends GeneratedMessageLite<AccountMessage, AccountMessage.Builder> implements AccountMessageOrBuilder {
    /**
     * Shared empty instance, returned for GET_DEFAULT_INSTANCE and used as the starting point for
     * every Builder and for the parser.
     */
    public static final AccountMessage DEFAULT_INSTANCE = new AccountMessage();
    /**
     * Created on first GET_PARSER; volatile so the double-checked locking there hands other
     * threads a fully built parser.
     */
    public static volatile MessageParser<AccountMessage> PARSER;
    /**
     * An empty string counts as unset, so an empty name is neither written nor counted in the
     * size.
     */
    public String name_ = "";
    /**
     * Null means absent: getProfile then returns Profile's default instance and hasProfile reports
     * false.
     */
    public Profile profile_;

    public static final class Builder extends GeneratedMessageLite.Builder<AccountMessage, Builder> implements AccountMessageOrBuilder {
        public Builder() {
            super(AccountMessage.getDefaultInstance());
        }
    }

    public static AccountMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static AccountMessage newDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static MessageParser<AccountMessage> getParser() {
        return DEFAULT_INSTANCE.g();
    }

    @Override
    public void writeTo(CodedOutputStream codedOutputStream) throws IOException {
        // Field 1 goes out before field 2, in field-number order; a null profile or an empty name
        // is left out entirely, under the same conditions the size method uses.
        if (this.profile_ != null) {
            codedOutputStream.b(1, getProfile());
        }
        if (!this.name_.isEmpty()) {
            codedOutputStream.writeString(2, getName());
        }
    }

    public String getName() {
        return this.name_;
    }

    public Profile getProfile() {
        Profile profile = this.profile_;
        return profile == null ? Profile.getDefaultInstance() : profile;
    }

    public boolean hasProfile() {
        return this.profile_ != null;
    }

    @Override
    public int a() {
        // A value other than -1 in d is a size computed by an earlier call and is returned without
        // looking at the fields again, so the cached size assumes the fields stay unchanged after
        // the first query.
        int i = this.d;
        if (i != -1) {
            return i;
        }
        int i2 = 0;
        if (this.profile_ != null) {
            i2 = 0 + CodedOutputStream.c(1, getProfile());
        }
        if (!this.name_.isEmpty()) {
            i2 += CodedOutputStream.computeStringSize(2, getName());
        }
        this.d = i2;
        return i2;
    }

    @Override
    public final Object dynamicMethod(MethodToInvoke methodToInvoke, Object obj, Object obj2) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new AccountMessage();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new Builder();
            case VISIT: {
                GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) obj;
                AccountMessage accountMessage = (AccountMessage) obj2;
                // Merges field by field: the visitor combines the two profiles, and for the name
                // it receives each side's presence, judged by non-emptiness, together with both
                // strings.
                this.profile_ = visitor.visitMessage(this.profile_, accountMessage.profile_);
                this.name_ = visitor.visitString(!this.name_.isEmpty(), this.name_, true ^ accountMessage.name_.isEmpty(), accountMessage.name_);
                GeneratedMessageLite.MergeFromVisitor mergeVisitor = GeneratedMessageLite.MergeFromVisitor.a;
                return this;
            }
            case MERGE_FROM_STREAM: {
                MessageInput input = (MessageInput) obj;
                ExtensionRegistry registry = (ExtensionRegistry) obj2;
                boolean z = false;
                // Reads tag by tag until a tag of 0 or a tag that skipField declines ends the
                // loop.
                while (!z) {
                    try {
                        int w = input.readTag();
                        if (w != 0) {
                            // Tag 10 is field 1 with the length-delimited wire type (1 << 3 | 2);
                            // tag 18 is field 2 with the same wire type (2 << 3 | 2).
                            if (w == 10) {
                                GeneratedMessageLite.Builder subBuilder = null;
                                // When a profile is already present, its builder is taken first
                                // and the newly parsed profile is merged into it, so a profile
                                // that appears twice in the stream combines both occurrences.
                                if (this.profile_ != null) {
                                    subBuilder = (Profile.Builder) this.profile_.e();
                                }
                                this.profile_ = input.readMessage(Profile.parser(), registry);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(this.profile_);
                                    this.profile_ = (Profile) subBuilder.h0();
                                }
                                continue;
                            } else if (w == 18) {
                                // A repeated name simply overwrites, so the last occurrence wins.
                                this.name_ = input.readString();
                                continue;
                            } else if (input.skipField(w)) {
                                continue;
                            }
                        }
                        z = true;
                    } catch (InvalidProtocolBufferException e) {
                        // Both error paths attach this partly filled message to an
                        // InvalidProtocolBufferException and rethrow it inside a RuntimeException,
                        // since dynamicMethod declares no checked exceptions; a plain IOException
                        // is converted first, keeping only its message.
                        e.setUnfinishedMessage(this);
                        throw new RuntimeException(e);
                    } catch (IOException e2) {
                        InvalidProtocolBufferException invalidProtocolBufferException = new InvalidProtocolBufferException(e2.getMessage());
                        invalidProtocolBufferException.setUnfinishedMessage(this);
                        throw new RuntimeException(invalidProtocolBufferException);
                    } catch (Throwable th) {
                        throw th;
                    }
                }
                return DEFAULT_INSTANCE;
            }
            case GET_DEFAULT_INSTANCE:
                break;
            case GET_PARSER:
                // The unlocked check avoids locking once the parser exists; the second check
                // inside the lock stops two threads from each creating one.
                if (PARSER == null) {
                    synchronized (AccountMessage.class) {
                        if (PARSER == null) {
                            PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
            default:
                throw new UnsupportedOperationException();
        }
        return DEFAULT_INSTANCE;
    }

    static {
        DEFAULT_INSTANCE.h();
    }
}
