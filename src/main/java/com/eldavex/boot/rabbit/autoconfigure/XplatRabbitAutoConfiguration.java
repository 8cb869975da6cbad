package com.eldavex.boot.rabbit.autoconfigure;

import com.eldavex.boot.rabbit.constants.XplatMqConstants;
import com.eldavex.boot.rabbit.template.XplatRabbitTemplate;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Exchange;
import org.springframework.amqp.core.FanoutExchange;
import org.springframework.amqp.core.HeadersExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.amqp.RabbitProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

@EnableConfigurationProperties({RabbitProperties.class, XplatRabbitProperties.class})
@Configuration
public class XplatRabbitAutoConfiguration implements InitializingBean {
    // Declares the configured exchanges, queues and bindings on the broker when the context
    // starts.
    private static final Logger logger = LoggerFactory.getLogger(XplatRabbitAutoConfiguration.class);

    @Autowired
    private XplatRabbitProperties rabbitProperties;

    @Autowired
    private CachingConnectionFactory cachingConnectionFactory;

    //exchange 名称与实际 Exchange 的映射
    private Map<String, Exchange> internalExchangeCache = new HashMap<>();

    //exchange 与配置的映射
    private Map<String, XplatRabbitProperties.ExchangeProperties> internalExchangeProperties = new HashMap<>();

    // Only logs the configured queues and exchanges. Either list may be null when nothing is
    // configured.
    @PostConstruct
    public void init() {

        if (null != rabbitProperties.getQueues()) {
            for (XplatRabbitProperties.QueueProperties queue : rabbitProperties.getQueues()) {
                logger.info(queue.toString());
            }
        }

        if (null != rabbitProperties.getExchanges()) {
            for (XplatRabbitProperties.ExchangeProperties exchange : rabbitProperties.getExchanges()) {
                logger.info(exchange.toString());
            }
        }
    }


    // Sets the JSON converter on the shared RabbitTemplate, so every send through this template
    // serializes objects as JSON.
    @Bean
    public XplatRabbitTemplate xplatRabbitTemplate(MessageConverter messageConverter,
                                                   RabbitTemplate rabbitTemplate) {
        XplatRabbitTemplate xplatRabbitTemplate = new XplatRabbitTemplate();
        rabbitTemplate.setMessageConverter(messageConverter);
        xplatRabbitTemplate.setRabbitTemplate(rabbitTemplate);
        return xplatRabbitTemplate;
    }

    @Bean
    public MessageConverter jsonMessageConverter() {
        return new Jackson2JsonMessageConverter();
    }

    // Exchanges must be declared before queues, because queue bindings look up their exchange in
    // internalExchangeCache.
    @Override
    public void afterPropertiesSet() throws Exception {
        RabbitAdmin admin = new RabbitAdmin(cachingConnectionFactory);
        if (null != rabbitProperties.getExchanges()) {

            // If two entries share a name, the later one replaces the earlier one in both maps.
            for (XplatRabbitProperties.ExchangeProperties exchange : rabbitProperties.getExchanges()) {
                // An unknown or null type fails context startup through BeanCreationException.
                if (XplatMqConstants.ExchangeType.checkValid(exchange.getExchangeType())) {
                    // checkValid ignores case but the switch labels are lowercase, so the type
                    // must be lowercased here. "Topic" would otherwise match no case.
                    switch (exchange.getExchangeType().toLowerCase()) {
                        case XplatMqConstants.ExchangeType.Fanout: {
                            FanoutExchange fanoutExchange = new FanoutExchange(exchange.getName(), exchange.isDurable(), exchange.isAutoDelete());
                            internalExchangeCache.put(exchange.getName(), fanoutExchange);
                            admin.declareExchange(fanoutExchange);
                            break;
                        }
                        case XplatMqConstants.ExchangeType.DIRECT: {
                            DirectExchange directExchange = new DirectExchange(exchange.getName(), exchange.isDurable(), exchange.isAutoDelete());
                            internalExchangeCache.put(exchange.getName(), directExchange);
                            admin.declareExchange(directExchange);
                            break;
                        }
                        case XplatMqConstants.ExchangeType.TOPIC: {
                            TopicExchange topicExchange = new TopicExchange(exchange.getName(), exchange.isDurable(), exchange.isAutoDelete());
                            internalExchangeCache.put(exchange.getName(), topicExchange);
                            admin.declareExchange(topicExchange);
                            break;
                        }
                        case XplatMqConstants.ExchangeType.Headers: {
                            HeadersExchange headersExchange = new HeadersExchange(exchange.getName(), exchange.isDurable(), exchange.isAutoDelete());
                            internalExchangeCache.put(exchange.getName(), headersExchange);
                            admin.declareExchange(headersExchange);
                            break;
                        }
                        default:
                            break;
                    }

                    // Kept so a headers binding can later read this exchange's header arguments.
                    internalExchangeProperties.put(exchange.getName(), exchange);
                } else {
                    throw new BeanCreationException(String.format("can not create exchange with : %s", exchange.getExchangeType()));
                }

            }
        }


        // Each queue is declared whether or not it names an exchange. A blank exchange leaves the
        // queue unbound.
        if (null != rabbitProperties.getQueues()) {
            for (XplatRabbitProperties.QueueProperties queueProperties : rabbitProperties.getQueues()) {

                Queue queue = new Queue(queueProperties.getName(), queueProperties.isDurable(), queueProperties.isExclusive(), queueProperties.isAutoDelete(), queueProperties.getArguments());
                admin.declareQueue(queue);

                if (!StringUtils.isEmpty(queueProperties.getExchange())) {


                    // If the named exchange was not configured, the lookup returns null, every
                    // instanceof check fails, and no binding is declared.
                    if (this.internalExchangeCache.get(queueProperties.getExchange()) instanceof DirectExchange) {
                        admin.declareBinding(
                                BindingBuilder
                                        .bind(queue)
                                        .to((DirectExchange) this.internalExchangeCache.get(queueProperties.getExchange()))
                                        .with(queueProperties.getRoutingKey()));
                    } else if (this.internalExchangeCache.get(queueProperties.getExchange()) instanceof TopicExchange) {
                        admin.declareBinding(
                                BindingBuilder
                                        .bind(queue)
                                        .to((TopicExchange) this.internalExchangeCache.get(queueProperties.getExchange()))
                                        .with(queueProperties.getRoutingKey()));
                    } else if (this.internalExchangeCache.get(queueProperties.getExchange()) instanceof FanoutExchange) {
                        // Fanout bindings take no routing key, so the configured routingKey is
                        // ignored here.
                        admin.declareBinding(
                                BindingBuilder
                                        .bind(queue)
                                        .to((FanoutExchange) this.internalExchangeCache.get(queueProperties.getExchange())));
                    } else if (this.internalExchangeCache.get(queueProperties.getExchange()) instanceof HeadersExchange) {

                        // Header-match arguments come from the exchange's properties, not the
                        // queue's. Every queue bound to one headers exchange therefore shares the
                        // same arguments.
                        HeadersExchange exchange = (HeadersExchange) this.internalExchangeCache.get(queueProperties.getExchange());
                        admin.declareBinding(new Binding(queue.getName(), Binding.DestinationType.QUEUE, exchange.getName(), queueProperties.getRoutingKey(), internalExchangeProperties.get(exchange.getName()).getHeaders()));

                    }

                }


            }
        }


    }
}
