// Stand-in of the RenbeZa card-payment client (Integrator): who integrates the payment app (id, merchant, secret, environment, target).
package io.renbeza.client.domain;

import io.renbeza.client.RenbezaTarget;

public class Integrator {
    public Integrator(String id, String merchantName, char[] secret, IntegratorEnvironment environment, RenbezaTarget target) {
    }

    public static class Builder {
        private String id, merchantName;
        private char[] secret;
        private IntegratorEnvironment environment;
        private RenbezaTarget target = RenbezaTarget.ANY;

        public Builder id(String id, String merchantName) {
            this.id = id;
            this.merchantName = merchantName;
            return this;
        }

        public Builder secret(char[] secret) {
            this.secret = secret;
            return this;
        }

        public Builder javaEnvironment(String description, String appId) {
            environment = new IntegratorEnvironment.JavaEnvironment();
            return this;
        }

        public Builder target(RenbezaTarget target) {
            this.target = target;
            return this;
        }

        public Integrator build() {
            return new Integrator(id, merchantName, secret, environment, target);
        }
    }
}
