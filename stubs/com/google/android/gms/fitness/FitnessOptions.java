// Stand-in for Google Fit (play-services-fitness, not served here): the data types (and access) the app asks the user to grant; a
// sign-in extension, so GoogleSignIn can check and request it.
package com.google.android.gms.fitness;

import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FitnessOptions implements GoogleSignInOptionsExtension {
    public static final int ACCESS_READ = 0;
    public static final int ACCESS_WRITE = 1;

    private final Map<String, Integer> mAccess;

    private FitnessOptions(Map<String, Integer> access) {
        mAccess = access;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public int getExtensionType() { return GoogleSignInOptionsExtension.FITNESS; }

    /** One scope per requested data type and access. */
    @Override
    public List<Scope> getImpliedScopes() {
        List<Scope> scopes = new ArrayList<>();
        // The scopes are built from the data type name, e.g. heart_rate.bpm with read access gives
        // fitness.heart_rate.bpm.read, whereas the library's scopes are full scope URLs named by
        // data category.
        for (Map.Entry<String, Integer> e : mAccess.entrySet())
            scopes.add(new Scope("fitness." + e.getKey() + (e.getValue() == ACCESS_WRITE ? ".write" : ".read")));
        return scopes;
    }

    @Override
    public Bundle toBundle() {
        Bundle b = new Bundle();
        for (Map.Entry<String, Integer> e : mAccess.entrySet()) b.putInt(e.getKey(), e.getValue());
        return b;
    }

    public static final class Builder {
        private final Map<String, Integer> access = new LinkedHashMap<>();

        public Builder addDataType(DataType dataType, int accessType) {
            if (accessType != ACCESS_READ && accessType != ACCESS_WRITE) throw new IllegalArgumentException("Bad access type");
            Integer old = access.get(dataType.getName());
            access.put(dataType.getName(), old == null ? accessType : Math.max(old, accessType));
            return this;
        }

        public FitnessOptions build() {
            return new FitnessOptions(new LinkedHashMap<>(access));
        }
    }
}
