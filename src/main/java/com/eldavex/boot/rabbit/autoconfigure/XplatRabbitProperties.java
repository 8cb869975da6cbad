/*
 * Spring Boot fills these plain mutable beans from the configuration under xplat.rabbitmq, using
 * its setters. It builds one nested object for each list element. The queues and exchanges lists
 * are independent, and a queue refers to an exchange only by the name in its exchange field. Each
 * nested class sets its own defaults in field initializers, so an element with only a name is
 * still complete. An element keeps a default only for the keys it leaves out.
 */
package com.eldavex.boot.rabbit.autoconfigure;

import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The exchanges and queues that XplatRabbitAutoConfiguration declares, read from xplat.rabbitmq.
 */
@ConfigurationProperties(prefix = "xplat.rabbitmq")
public class XplatRabbitProperties {

    /**
     * Has no initializer, so it stays null when no queue is configured, and the getter then
     * returns null rather than an empty list.
     */
    private List<QueueProperties> queues;

    /**
     * Stays null when no exchange is configured, just like the queue list.
     */
    private List<ExchangeProperties> exchanges;

    public List<QueueProperties> getQueues() {
        return queues;
    }

    public void setQueues(List<QueueProperties> queues) {
        this.queues = queues;
    }

    public List<ExchangeProperties> getExchanges() {
        return exchanges;
    }

    public void setExchanges(List<ExchangeProperties> exchanges) {
        this.exchanges = exchanges;
    }

    /**
     * A queue, and the exchange and routing key that bind it. A blank exchange leaves it unbound;
     * an unset routing key binds with the empty one.
     */
    public static class QueueProperties {

        private String name;

        /**
         * A queue given only a name and an exchange is durable, not exclusive and not
         * auto-deleted.
         */
        private boolean durable = true;

        private boolean exclusive = false;

        private boolean autoDelete = false;

        /**
         * Stays null unless arguments are configured for this queue.
         */
        private Map<String, Object> arguments;

        private String exchange;

        /**
         * Starts as the empty string rather than null, but calling setRoutingKey(null) replaces
         * that default with null.
         */
        private String routingKey = "";

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isDurable() {
            return durable;
        }

        public void setDurable(boolean durable) {
            this.durable = durable;
        }

        public boolean isExclusive() {
            return exclusive;
        }

        public void setExclusive(boolean exclusive) {
            this.exclusive = exclusive;
        }

        public boolean isAutoDelete() {
            return autoDelete;
        }

        public void setAutoDelete(boolean autoDelete) {
            this.autoDelete = autoDelete;
        }

        public Map<String, Object> getArguments() {
            return arguments;
        }

        public void setArguments(Map<String, Object> arguments) {
            this.arguments = arguments;
        }

        public String getExchange() {
            return exchange;
        }

        public void setExchange(String exchange) {
            this.exchange = exchange;
        }

        public String getRoutingKey() {
            return routingKey;
        }

        public void setRoutingKey(String routingKey) {
            this.routingKey = routingKey;
        }

        @Override
        public String toString() {
            // Prints every field, and a field that was never set shows as null.
            return "QueueProperties{name='" + name + "', durable=" + durable + ", exclusive=" + exclusive
                    + ", autoDelete=" + autoDelete + ", arguments=" + arguments + ", exchange='" + exchange
                    + "', routingKey='" + routingKey + "'}";
        }
    }

    /**
     * An exchange of type direct, topic, fanout or headers. The headers are the match arguments
     * of every queue bound to a headers exchange.
     */
    public static class ExchangeProperties {

        private String name;

        /**
         * Has no default, so an exchange without exchange-type leaves this null. The
         * auto-configuration test expects start-up to fail for an unknown value such as bogus.
         */
        private String exchangeType;

        private boolean durable = true;

        private boolean autoDelete = false;

        /**
         * Stays null unless headers are configured for this exchange.
         */
        private Map<String, Object> headers;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getExchangeType() {
            return exchangeType;
        }

        public void setExchangeType(String exchangeType) {
            this.exchangeType = exchangeType;
        }

        public boolean isDurable() {
            return durable;
        }

        public void setDurable(boolean durable) {
            this.durable = durable;
        }

        public boolean isAutoDelete() {
            return autoDelete;
        }

        public void setAutoDelete(boolean autoDelete) {
            this.autoDelete = autoDelete;
        }

        public Map<String, Object> getHeaders() {
            return headers;
        }

        public void setHeaders(Map<String, Object> headers) {
            this.headers = headers;
        }

        @Override
        public String toString() {
            // Prints every field, including a null headers map.
            return "ExchangeProperties{name='" + name + "', exchangeType='" + exchangeType + "', durable=" + durable
                    + ", autoDelete=" + autoDelete + ", headers=" + headers + "}";
        }
    }
}
