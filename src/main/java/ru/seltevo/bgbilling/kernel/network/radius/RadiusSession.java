/*
 * Per-exchange state for a RADIUS access dialog: the State bytes, the user name and its attribute,
 * subclass parameters, and login, contract and error fields set during processing. killTime is
 * read by the processor's cleaner. The nested State gives byte arrays content equality so they can
 * serve as map keys. accessRequest passes authentication back to the processor and marks the
 * response Access-Accept on code 0.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import java.util.Arrays;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.common.sql.ConnectionSet;

public class RadiusSession<N extends Nas<?, ?, ?>, P>
{
    public final byte[] stateAttribute;
    public final String userName;
    public final RadiusAttribute.RadiusAttributeString userNameAttribute;
    public final P sessionParams;
    public Object login;
    public Contract contract;
    public int errorCode;

    /**
     * Written on every access request and read by the cleaner thread, so it is volatile.
     */
    protected volatile long killTime;

    public static final class State
    {
        public final byte[] state;
        private int hash;

        public State(byte[] state)
        {
            this.state = state;
        }

        @Override
        public boolean equals(Object obj)
        {
            if( this == obj )
                return true;

            if( obj instanceof State )
                return Arrays.equals(state, ((State) obj).state);

            return false;
        }

        @Override
        public int hashCode()
        {
            // 0 means not yet computed, so a content hash that is itself 0 is recomputed on each
            // call. Changing the array after hashing would break map lookups.
            int h = hash;
            if (h == 0)
            {
                h = Arrays.hashCode(state);
                hash = h;
            }
            return h;
        }
    }

    public RadiusSession(final byte[] state, final String userName, final RadiusAttribute.RadiusAttributeString userNameAttribute,
            final P sessionParams)
    {
        this.stateAttribute = state;
        this.userName = userName;
        this.userNameAttribute = userNameAttribute;
        this.sessionParams = sessionParams;
    }

    public void accessRequest(RadiusProcessor<?, N, P> processor, RadiusListenerWorker<N> req, N nas, RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet, int logRecordId)
    {
        // The code is also stored on the worker. Any nonzero code leaves the response code as it
        // was.
        final int errorCode = req.accessCode = authentication(processor, req, nas, request, response, connectionSet, logRecordId);
        // Access-Accept
        if (errorCode == 0) response.setCode((byte) 2);
    }

    public int authentication(RadiusProcessor<?, N, P> processor, RadiusListenerWorker<N> req, N nas, RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet, int logRecordId)
    {
        return processor.authentication(req, nas, this, request, response, connectionSet, logRecordId);
    }

    public boolean checkPassword(Nas<?, ?, ?> nas, RadiusAttributeSet request, RadiusAttributeSet response,
            String openPassw, byte[] secret, byte[] authenticator)
    {
        // Delegates to RadiusUtils with the session's NAS, the open password, both attribute sets,
        // the shared secret and the request authenticator.
        return RadiusUtils.checkPassword(nas, openPassw, request, response, secret, authenticator);
    }
}
