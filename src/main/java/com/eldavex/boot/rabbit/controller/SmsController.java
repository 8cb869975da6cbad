package com.eldavex.boot.rabbit.controller;

import com.eldavex.boot.rabbit.entity.SmsMessage;
import com.eldavex.boot.rabbit.service.SmsService;

import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.swagger2.annotations.EnableSwagger2;

/**
 * description: 短信接口
 */
@Profile("test")
@RestController
@RequestMapping("/sms")
@EnableSwagger2
public class SmsController {

    /**
     * This bean exists only when the "test" profile is active.
     */
    @Autowired
    private SmsService smsService;



    @ApiOperation(value = "发送短信", notes = "")
    @ApiImplicitParams({
            // The value falls back to "p1" when omitted, and it goes straight into the routing key
            // without checking.
            @ApiImplicitParam(name = "priority", value = "优先级，值为p1,p2", required = true, dataType = "String"),
            @ApiImplicitParam(name = "content", value = "短信内容", required = true, dataType = "String")
    })
    @GetMapping("/send")
    public SmsMessage sendSmsMessae(@RequestParam(value = "priority", defaultValue = "p1") String priority,
                                    @RequestParam(value = "content") String content) {
       // Returns the message that was built. This does not mean the broker accepted or routed it.
       return smsService.sendSms(priority,content);
    }
}
