/*
 * Builds one large JavaScript program as a string and runs it in a caller-supplied WebView,
 * choosing the evaluation call by Android API level. The script publishes a singleton bridge as
 * window.MTG_BRIDGE. The bridge sends actions to native code over a MessageChannel port on Android
 * or the WebKit nativeHandler on iOS. It queues Android calls until native hands over that port,
 * and it rebroadcasts native messages as events named by their action. A second block reroutes
 * mraidbridge.executeNativeCall through the bridge, falling back to the original call, and
 * forwards native events to mraidbridge methods. All state lives in the page's window globals.
 */
package com.mbridge.msdk.config.component.wei.monitor;

import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.mbridge.msdk.setting.util.ConfigScriptProvider;
import com.safedk.android.internal.partials.MintegralNetworkBridge;

/**
 * 向 WebView 注入桥接脚本
 */
public class JsBridgeInjector {
    
    /**
     * 执行 JS 脚本
     * @param webView webView 容器
     * @param script 脚本
     */
    private void evaluateScript(WebView webView, String script) {
        // Both public methods prepend "javascript:", so one string serves either branch. At API
        // levels up to and including KITKAT, the string goes to the static webviewLoadUrl wrapper
        // together with the WebView. Above KITKAT it goes to evaluateJavascript. Either way it is
        // a WebView call, so callers are expected to be on the thread that owns the WebView,
        // normally the main thread.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // This call returns nothing and takes no callback, so this path gives Java no result
            // and no error from the script.
            MintegralNetworkBridge.webviewLoadUrl(webView, script);
        } else {
            // evaluateJavascript runs the string as script, so the leading "javascript:" parses as
            // a statement label and the code after it still executes. Evaluation is asynchronous
            // relative to this call, so injectBridgeScript returns before window.MTG_BRIDGE exists
            // in the page.
            webView.evaluateJavascript(script, new ValueCallback<String>() {
                // Receives the JSON-encoded value of the script's last statement. The value is
                // ignored, so exceptions thrown inside the injected code show only in the page
                // console.
                @Override
                public void onReceiveValue(String value) {
                }
            });
        }
    }
    /**
     * 注入 JS 脚本
     * @param webView webView 容器
     */
    public void injectBridgeScript(WebView webView) {
        // Builds the bridge class inside an IIFE that returns early when
        // window.WebviewNativeBridge already exists, so a second injection keeps the first
        // singleton. The helper functions come first because the class and the later listener call
        // them. The constructor checks the user agent for 'ios' before 'android' and throws if
        // neither matches, which aborts the IIFE. On Android, callNative queues
        // {action,data,resolve,reject} in pendingCalls until a window message containing
        // 'port_ready' delivers a port; there is no timeout. Each later call posts JSON
        // {action,data} on that port with a fresh MessageChannel's port1. It resolves with
        // response.data from the first reply on port2.
        StringBuilder script = new StringBuilder()
                // 启用JavaScript严格模式
                // 防止使用未声明的变量，禁止删除变量，提供更好的错误检查
                .append("'use strict';")
                // 类型判断与类定义所需的辅助函数
                .append("var _typeof=typeof Symbol===\"function\"&&typeof Symbol.iterator===\"symbol\"?")
                .append("function(obj){return typeof obj}:function(obj){")
                .append("return obj&&typeof Symbol===\"function\"&&")
                .append("obj.constructor===Symbol&&obj!==Symbol.prototype?\"symbol\":typeof obj};")
                .append("var _createClass=function(){function defineProperties(target,props){")
                .append("for(var i=0;i<props.length;i++){var descriptor=props[i];")
                .append("descriptor.enumerable=descriptor.enumerable||false;")
                .append("descriptor.configurable=true;")
                .append("if(\"value\"in descriptor)descriptor.writable=true;")
                .append("Object.defineProperty(target,descriptor.key,descriptor)}}")
                .append("return function(Constructor,protoProps,staticProps){")
                .append("if(protoProps)defineProperties(Constructor.prototype,protoProps);")
                .append("if(staticProps)defineProperties(Constructor,staticProps);")
                .append("return Constructor}}();")
                .append("function _classCallCheck(instance,Constructor){")
                .append("if(!(instance instanceof Constructor)){")
                .append("throw new TypeError(\"Cannot call a class as a function\");")
                .append("}};")
                
                // 开启自执行匿名函数，创建独立的执行作用域
                // 避免变量污染和命名冲突，保护内部变量不被外部访问
                .append("(function(){")
                
                // 检查是否已经存在Bridge实例，避免重复初始化
                .append("if(window.WebviewNativeBridge){return}")
                
                // 定义WebviewNativeBridge类 - WebView通信桥接器
                .append("var WebviewNativeBridge=function(){")
                
                // 构造函数：初始化Bridge实例
                // 参数：options - 配置选项对象，包含debug等配置
                .append("function WebviewNativeBridge(){")
                // 保存当前this上下文，用于在回调中访问实例
                .append("var _this=this;")
                // 设置默认参数为空对象，避免undefined错误
                .append("var options=arguments.length>0&&arguments[0]!==undefined?arguments[0]:{};")
                // ES5类型检查：确保实例通过new调用创建
                .append("_classCallCheck(this,WebviewNativeBridge);")
                // 检查是否已存在单例实例（防止重复创建）
                .append("if(WebviewNativeBridge.instance){")
                // 更新现有实例的调试模式（如果提供了新的debug配置）
                .append("if(options.debug!==undefined){WebviewNativeBridge.instance.debugMode=options.debug}")
                // 返回现有实例，实现单例模式
                .append("return WebviewNativeBridge.instance}")
                
                // 初始化实例属性
                // Bridge版本号
                .append("this.bridgeVersion='2.0.0';")
                // 调试模式开关，true时输出详细日志
                .append("this.debugMode=options.debug||false;")
                // 自动检测运行平台（Android/iOS）
                .append("this.platform=this.detectPlatform();")
                // 事件监听器存储对象，用于管理所有事件监听
                .append("this.eventListeners={};")
                // Bridge就绪状态标识，用于callNative()判断并控制调用时机
                .append("this.bridgeReady=false;")
                // 待处理调用队列，存储Bridge初始化完成前的API调用
                .append("this.pendingCalls=[];")
                
                // 设置为单例实例，全局唯一
                .append("WebviewNativeBridge.instance=this;")
                // 启动异步初始化流程
                .append("this.initPromise=this.init();")
                // 初始化完成状态标识
                .append("this.isInitialized=false;")
                // 设置初始化成功和失败回调
                .append("this.initPromise.then(function(){")
                .append("_this.isInitialized=true;")
                // 设置Bridge就绪状态
                .append("_this.bridgeReady=true;")
                // 输出初始化成功日志
                .append("console.log('WebviewNativeBridge初始化完成',_this.platform);")
                // 处理初始化前积压的API调用
                .append("_this._processPendingCalls()").append("}).catch(function(error){")
                // 输出初始化失败日志
                .append("console.log('WebviewNativeBridge初始化失败:',error);")
                // 清空待处理队列，拒绝所有等待中的Promise
                .append("_this._rejectPendingCalls(new Error('Bridge\\u521D\\u59CB\\u5316\\u5931\\u8D25: '+error.message))}")
                .append(")}")
                
                // 定义原型方法
                // 检测操作系统平台（iOS/Android）
                // 通过User Agent字符串特征识别，返回平台标识符
                .append("_createClass(WebviewNativeBridge,[{")
                // 获取浏览器User Agent字符串
                .append("key:'detectPlatform',value:function detectPlatform(){")
                .append("var u=window.navigator.userAgent;")
                // 检测是否为Android设备（Android或Adr关键词）
                .append("var isAndroid=u.indexOf('Android')>-1||u.indexOf('Adr')>-1;")
                // 检测是否为iOS设备（Mac OS X特征）
                .append("var isiOS=!!u.match(/.+Mac OS X/);")
                // 返回iOS平台标识
                .append("if(isiOS){")
                .append("return'ios'}")
                .append("else if(isAndroid){")
                // 返回Android平台标识
                .append("return'android'}")
                .append("throw new Error('不支持的平台或环境');}},")
                
                // 初始化Bridge核心功能
                // 根据不同平台初始化相应的通信机制
                .append("{key:'init',value:function init(){")
                // Android平台：初始化MessageChannel通信
                .append("if(this.platform==='android'){")
                .append("return this.initAndroidBridge()}")
                // iOS平台：检查WebKit MessageHandler可用性
                .append("if(this.platform==='ios'){")
                .append("if(this.isIOSBridgeAvailable()){return Promise.resolve()}")
                .append("else{return Promise.reject()}}}},")
                
                // Android平台专用：建立与原生层的MessageChannel通信
                // 通过监听port_ready信号初始化通信端口
                .append("{key:'initAndroidBridge',value:function initAndroidBridge(){")
                .append("var _this2=this;")
                // 返回Promise，确保异步初始化完成后才就绪
                .append("return new Promise(function(resolve,reject){")
                // 使用try-catch包装通信端口初始化
                .append("try{")
                // 定义消息监听器函数，处理port_ready信号
                .append("var messageHandler=function messageHandler(event){")
                // 输出收到信号的日志
                .append("console.log('initAndroidBridge:: mainPort 监听到了信号: ',event);")
                // 验证port_ready信号和端口数据的完整性
                .append("if(event.data.indexOf('port_ready')>-1&&")
                .append("event.ports&&event.ports.length>0){")
                .append("console.log('initAndroidBridge:: mainPort 监听到了 port_ready: ',event);")
                // 移除临时的消息监听器
                .append("window.removeEventListener('message',messageHandler);")
                // 保存主通信端口引用
                .append("_this2.mainPort=event.ports[0];")
                // 将通信端口暴露给全局，供其他模块使用
                .append("window.MTG_BRIDGE_ANDROID_MAIN_PORT=_this2.mainPort;")
                // 设置持久的事件监听器，处理后续消息
                .append("_this2.setupAndroidEventListener();")
                // 标记初始化完成
                .append("resolve()}};")
                // 添加监听器，等待port_ready信号
                .append("window.addEventListener('message',messageHandler);")
                // 输出开始监听的日志
                .append("console.log('initAndroidBridge:: mainPort 正在监听 port_ready')")
                .append("}catch(error){")
                // 输出初始化异常日志
                .append("console.error('initAndroidBridge:: Android Bridge初始化异常');")
                // 标记初始化失败并返回错误信息
                .append("reject(error)}})}},")
                
                // 设置Android平台的原生事件监听器
                // 处理来自原生层的通用消息事件
                .append("{key:'setupAndroidEventListener',value:function setupAndroidEventListener(){")
                .append("var _this3=this;")
                // 设置主通信端口的消息处理器
                .append("this.mainPort.onmessage=function(event){")
                .append("console.log('initAndroidBridge:: onmessage: ',event&&event.data,event);")
                // 解析原生层发送的JSON消息数据
                .append("var eventData=JSON.parse(event.data);")
                // 将消息类型设置为通用通信事件类型
                .append("eventData.type=MTG_EVENT_CONFIG.BASE_COMMUNACATION_EVENT_NAME;")
                // 创建标准化的事件对象结构
                .append("var unifiedEvent={type:eventData.type,detail:{action:eventData.action,")
                // 传递消息数据，确保字段存在，并传递回调标识符
                .append("data:eventData.data||{},replyActionId:eventData.replyActionId}};")
                // 通过标准事件系统分发消息
                .append("_this3.dispatchBridgeEvent(unifiedEvent)}}},")
                
                // 智能API方法调用器，根据平台自动选择调用方式
                // 支持Android MessageChannel和iOS WebKit MessageHandler
                .append("{key:'callNative',value:function callNative(action){")
                .append("var _this4=this;")
                // 额外参数，默认为空对象
                .append("var data=arguments.length>1&&arguments[1]!==undefined?arguments[1]:{};")
                // 输出API调用日志
                .append("console.log('调用API: '+action,data);")
                
                /** iOS 平台: 通过 WebKit MessageHandler 直接调用 **/
                .append("if(this.platform==='ios'){")
                // iOS使用WebKit MessageHandler进行通信
                .append("return this.callNativeIOS(action,data)}")
                
                /** Android 平台: 支持队列机制的异步调用 **/
                // Android平台通过MessageChannel进行通信
                .append("else if(this.platform==='android'){")
                // Bridge尚未就绪时，将调用加入等待队列
                .append("if(!this.bridgeReady){")
                // 输出Bridge未就绪状态
                .append("console.log('Bridge未ready，'+action+' 加入队列');")
                // 创建等待处理的Promise
                .append("return new Promise(function(resolve,reject){")
                // 将调用参数和Promise回调加入等待队列
                .append("_this4.pendingCalls.push({action:action,data:data,")
                .append("resolve:resolve,reject:reject})})}")
                // Bridge就绪时直接执行Android调用
                .append("return this.callNativeAndroid(action,data)}")
                // 不支持的平台类型，返回错误
                .append("else{return Promise.reject(new Error('不支持的平台'))}}},")
                
                // 处理初始化前积压的所有API调用
                .append("{key:'_processPendingCalls',value:function _processPendingCalls(){")
                .append("var _this5=this;")
                // 如果没有等待调用，直接返回
                .append("if(this.pendingCalls.length===0){return}")
                // 输出待处理调用数量日志
                .append("console.log('处理 '+this.pendingCalls.length+' 个待处理的API调用');")
                // 复制当前等待队列
                .append("var calls=this.pendingCalls.slice();")
                // 清空原队列，避免重复处理
                .append("this.pendingCalls=[];")
                // 遍历处理每个积压的调用
                .append("calls.forEach(function(call){")
                // 执行Android原生调用
                .append("_this5.callNativeAndroid(call.action,call.data)")
                // 成功回调传递结果
                .append(".then(call.resolve).catch(call.reject)})}},")
                
                // 拒绝所有初始化前积压的API调用
                .append("{key:'_rejectPendingCalls',value:function _rejectPendingCalls(error){")
                // Bridge初始化失败
                // 如果没有等待调用，直接返回
                .append("if(this.pendingCalls.length===0){return}")
                // 输出待处理调用数量日志
                .append("console.log('拒绝 '+this.pendingCalls.length+' 个待处理的API调用');")
                // 复制当前等待队列
                .append("var calls=this.pendingCalls.slice();")
                // 清空原队列
                .append("this.pendingCalls=[];")
                // 遍历每个被拒绝的调用，调用错误回调通知调用方
                .append("calls.forEach(function(call){call.reject(error)})}},")
                
                // 将消息转发给 iOS WebKit MessageHandler
                .append("{key:'callNativeIOS',value:function callNativeIOS(action,data){")
                .append("var _this6=this;")
                // 创建iOS消息格式，包含动作和数据字段
                .append("var message={action:action,data:data};")
                // 使用Promise包装iOS调用
                .append("return new Promise(function(resolve,reject){")
                .append("console.log('::ios window.webkit.messageHandlers.nativeHandler.postMessage(message): ',message);")
                .append("if(_this6.isIOSBridgeAvailable()){")
                // 通过WebKit MessageHandler发送消息
                .append("window.webkit.messageHandlers.nativeHandler.postMessage(message).then(")
                .append("function(response){")
                // 解析iOS响应数据
                .append("var writableResponse=JSON.parse(JSON.stringify(response));")
                // 返回业务数据
                .append("resolve(writableResponse.data)")
                .append("},")
                // iOS调用失败处理
                .append("function(error){")
                .append("reject(new Error('iOS调用失败: '+error.message))}")
                .append(")}})}},")
                
                // 检查iOS WebKit MessageHandler是否可用
                // 验证WebKit环境和特定处理器的可用性
                .append("{key:'isIOSBridgeAvailable',value:function isIOSBridgeAvailable(){")
                // 检查全局window对象
                .append("return window&&")
                // 检查WebKit框架是否初始化
                .append("window.webkit&&")
                // 检查消息处理器命名空间
                .append("window.webkit.messageHandlers&&")
                // 检查特定的MessageHandler
                .append("window.webkit.messageHandlers.nativeHandler&&")
                // 验证postMessage方法可用
                .append("typeof window.webkit.messageHandlers.nativeHandler.postMessage==='function'}},")
                
                // 使用 MessageChannel 发送消息给 Android
                .append("{key:'callNativeAndroid',value:function callNativeAndroid(action,data){")
                .append("var _this7=this;")
                // 验证通信端口是否已初始化
                .append("if(!this.mainPort){")
                // 通信端口未就绪错误
                .append("return Promise.reject(new Error('Android Bridge未初始化'))}")
                // 使用Promise处理异步通信
                .append("return new Promise(function(resolve,reject){")
                // 创建双向通信通道
                .append("var channel=new MessageChannel();")
                .append("channel.port2.onmessage=function(event){")
                // 输出Android通信日志
                .append("console.log('::android channel.port2.onmessage: ',event);")
                // 关闭响应端口，清理资源
                .append("channel.port2.close();")
                // 使用try-catch包装响应解析
                .append("try{")
                // 解析原生层返回的JSON响应数据
                .append("var response=JSON.parse(event.data);")
                // 返回业务数据部分
                .append("resolve(response.data)")
                .append("}catch(error){")
                // 解析失败处理
                .append("reject(new Error('响应解析失败: '+error.message))}")
                .append("};")
                // 构建标准化的消息格式
                .append("var message=JSON.stringify({action:action,data:data});")
                // 通过主通信端口发送消息
                .append("_this7.mainPort.postMessage(message,[channel.port1])})}},")
                
                // 添加事件监听器
                // 支持同类型事件的多个监听器注册
                .append("{key:'addBridgeEventListener',value:function addBridgeEventListener(eventType,handler){")
                // 检查事件类型是否已存在监听器数组，不存在则初始化
                .append("if(!this.eventListeners[eventType]){this.eventListeners[eventType]=[]}")
                // 生成唯一的监听器ID，包含事件类型、时间戳和随机字符串
                .append("var listenerId=eventType+'_'+Date.now()+'_'+Math.random().toString(36).substr(2,9);")
                // 将监听器处理函数和ID添加到对应事件类型的数组中
                .append("this.eventListeners[eventType].push({id:listenerId,handler:handler});")
                // 输出监听器注册日志，包含事件类型和监听器ID
                .append("console.log('添加事件监听，事件名称: '+eventType+', listenerId: '+listenerId);")
                // 返回监听器ID，用于后续移除监听器
                .append("return listenerId}},")
                
                // 移除指定的事件监听器
                // 根据监听器ID精确移除特定的事件处理函数
                .append("{key:'removeBridgeEventListener',value:function removeBridgeEventListener(eventType,listenerId){")
                // 获取指定事件类型的监听器数组
                .append("var listeners=this.eventListeners[eventType];")
                // 如果事件类型不存在，直接返回
                .append("if(!listeners)return;")
                // 根据监听器ID查找监听器在数组中的索引位置
                .append("var index=listeners.findIndex(function(listener){")
                // 返回监听器ID匹配指定ID的结果
                .append("return listener.id===listenerId});")
                // 如果找到了匹配的监听器
                .append("if(index!==-1){")
                // 从监听器数组中移除该监听器
                .append("listeners.splice(index,1);")
                // 如果该事件类型的监听器数组变为空，则删除整个数组
                .append("if(listeners.length===0){")
                .append("delete this.eventListeners[eventType]}")
                // 输出监听器移除日志，包含事件类型和监听器ID
                .append("console.log('移除事件监听: '+eventType,listenerId)}}},")
                
                // 分发事件到所有相关监听器
                // 支持标准CustomEvent和向后兼容的DOM事件触发
                .append("{key:'dispatchBridgeEvent',value:function dispatchBridgeEvent(event){")
                // 输出接收到的事件日志
                .append("console.log('收到事件',event);")
                // 获取事件类型对应的监听器数组，如果不存在则使用空数组
                .append("var listeners=this.eventListeners[event.type]||[];")
                // 遍历该事件类型的所有监听器，逐一调用处理函数
                .append("listeners.forEach(function(listener){")
                // 使用try-catch防止单个监听器的错误影响其他监听器
                .append("try{listener.handler(event)")
                // 输出错误日志，包含事件类型和错误信息
                .append("}catch(error){console.log('事件处理器错误: '+event.type,error)}});")
                // 使用try-catch包装DOM事件触发，确保触发失败不影响监听器执行
                .append("try{")
                // 创建标准CustomEvent对象，设置类型、详细信息、冒泡和可取消属性
                .append("var customEvent=new CustomEvent(event.type,{detail:event.detail||event.data||{},")
                .append("bubbles:true,cancelable:true});")
                // 在document对象上触发自定义事件，支持现有的addEventListener监听方式
                .append("document.dispatchEvent(customEvent);")
                // 输出DOM事件触发成功日志
                .append("console.log('向后兼容: 在document上触发事件 '+event.type)")
                // 捕获DOM事件触发错误，输出警告
                .append("}catch(error){console.warn('document事件触发失败: '+event.type,error)}}},")
                
                // 返回 Bridge 是否就绪状态
                // 用于外部模块判断是否可以使用Bridge功能
                .append("{key:'isMTGBridgeReady',value:function isMTGBridgeReady(){")
                // 返回Bridge就绪状态布尔值
                .append("return this.bridgeReady}},")
                
                // 返回实例的bridgeVersion属性
                .append("{key:'getMTGBridgeVersion',value:function getMTGBridgeVersion(){")
                .append("return this.bridgeVersion}},")
                
                // 获取当前检测到的平台类型
                .append("{key:'getMTGDetectedPlatform',value:function getMTGDetectedPlatform(){")
                // 获取当前检测到的平台类型标识
                .append("return this.platform}},")
                
                // 获取 Android MessageChannel 主端口
                .append("{key:'getMTGMainPort',value:function getMTGMainPort(){")
                // 返回主通信端口对象
                .append("return this.mainPort}},")
                
                // 获取当前所有事件监听器
                .append("{key:'getMTGEventListeners',value:function getMTGEventListeners(){")
                // 返回完整的事件监听器对象
                .append("return this.eventListeners}},")
                
                // 向 WebView 内容发送事件消息
                // 通过标准事件系统传递原生层到WebView的通信消息
                .append("{key:'callWebview',value:function callWebview(params){")
                // 解构参数，支持默认值处理
                .append("var _ref=params||{},action=_ref.action,_ref$data=_ref.data,")
                .append("data=_ref$data===undefined?{}:_ref$data,replyActionId=_ref.replyActionId;")
                // 构建标准化的事件详情对象，包含动作、数据和回调ID
                .append("var eventDetail={action:action,data:data,replyActionId:replyActionId};")
                // 创建标准事件对象，使用预定义的通信事件类型和事件详情
                .append("var event={type:MTG_EVENT_CONFIG.BASE_COMMUNACATION_EVENT_NAME,detail:eventDetail};")
                // 将事件分发到Bridge的事件监听系统进行处理
                .append("this.dispatchBridgeEvent(event);")
                // 如果启用调试模式，输出详细的调用信息
                .append("if(this.debugMode){")
                // 输出WebView调用的完整信息，包含动作、数据和时间戳
                .append("console.log('MTG_BRIDGE.callWebview called:',")
                .append("{action:action,data:data,replyActionId:replyActionId,")
                .append("timestamp:new Date().toISOString()})}}},")
                
                // 销毁 Bridge 实例，清理资源和事件监听器
                .append("{key:'destroy',value:function destroy(){")
                // 输出Bridge资源清理日志
                .append("console.log('清理Bridge资源');")
                // 清空事件监听器对象，释放所有监听器引用
                .append("this.eventListeners={};")
                // 检查主通信端口是否存在
                .append("if(this.mainPort){")
                // 关闭主通信端口，释放通信资源
                .append("this.mainPort.close();")
                // 清空主通信端口引用
                .append("this.mainPort=null}")
                // 重置单例实例引用，允许重新创建Bridge实例
                .append("WebviewNativeBridge.instance=null}},")
                
                // 获取SDK运行环境上下文
                .append("{key:'getSdkContext',value:function getSdkContext(){")
                .append("return this.callNative('getSdkContext',{})}},")
                
                // 通知原生层WebView状态变更
                .append("{key:'setWebviewReadyStatus',value:function setWebviewReadyStatus(status){")
                .append("return this.callNative('setWebviewReadyStatus',{status:status})}},")
                
                // 触发广告行动按钮事件
                .append("{key:'triggerAdEventCta',value:function triggerAdEventCta(campaign){")
                .append("return this.callNative('triggerAdEventCta',{campaign:campaign})}},")
                
                // 触发广告关闭事件
                .append("{key:'triggerAdEventClose',value:function triggerAdEventClose(){")
                .append("return this.callNative('triggerAdEventClose',{})}},")
                
                // 设置关闭按钮可见性
                .append("{key:'setCloseButtonVisibilityState',value:function setCloseButtonVisibilityState(visible){")
                .append("return this.callNative('setCloseButtonVisibilityState',{visible:visible})}},")
                
                // 发送HTTP请求
                .append("{key:'sendHttpRequest',value:function sendHttpRequest(urls){")
                .append("return this.callNative('sendHttpRequest',{urls:urls})}},")
                
                // 打开浏览器
                .append("{key:'openBrowser',value:function openBrowser(url,type){")
                .append("return this.callNative('openBrowser',{url:url,type:type})}},")
                
                // 启动SKImpresstion
                .append("{key:'startSKImpresstion',value:function startSKImpresstion(campaign){")
                .append("return this.callNative('startSKImpresstion',{campaign:campaign})}},")
                
                // 结束SKImpresstion
                .append("{key:'endSKImpresstion',value:function endSKImpresstion(campaign){")
                .append("return this.callNative('endSKImpresstion',{campaign:campaign})}},")
                
                // 显示SKOverlay
                .append("{key:'showSKOverlay',value:function showSKOverlay(campaign){")
                .append("return this.callNative('showSKOverlay',{campaign:campaign})}},")
                
                // 移除SKOverlay
                .append("{key:'removeSKOverlay',value:function removeSKOverlay(campaign){")
                .append("return this.callNative('removeSKOverlay',{campaign:campaign})}}")
                
                .append("],")
                
                // 类方法
                // 定义类的静态方法，提供单例模式的实例管理功能
                .append("[{")
                // 获取Bridge单例实例的静态方法，实现懒加载模式
                .append("key:'getInstance',value:function getInstance(){")
                // 设置默认参数为空对象，避免undefined错误
                .append("var options=arguments.length>0&&arguments[0]!==undefined?arguments[0]:{};")
                // 检查单例实例是否已存在
                .append("if(!WebviewNativeBridge.instance){")
                // 如果实例不存在，创建新实例并传入配置选项
                .append("WebviewNativeBridge.instance=new WebviewNativeBridge(options)}")
                // 返回单例实例，确保全局唯一性
                .append("return WebviewNativeBridge.instance}")
                // 重置单例实例的静态方法，用于清理和重新初始化
                .append("},{key:'resetInstance',value:function resetInstance(){")
                // 检查单例实例是否存在
                .append("if(WebviewNativeBridge.instance){")
                // 如果实例存在，先调用销毁方法清理资源
                .append("WebviewNativeBridge.instance.destroy();")
                // 清空单例实例引用，允许重新创建
                .append("WebviewNativeBridge.instance=null}}}")
                // 检查单例实例是否存在的静态方法
                .append(",{key:'hasInstance',value:function hasInstance(){")
                // 使用双重否定将实例存在状态转换为布尔值
                .append("return!!WebviewNativeBridge.instance}}]);")
                
                // 返回完整的Bridge类定义，包括实例方法和静态方法
                .append("return WebviewNativeBridge}();")
                
                // 将WebviewNativeBridge类暴露到全局window对象
                .append("window.WebviewNativeBridge=WebviewNativeBridge;")
                // 创建默认的Bridge单例实例并启用调试模式
                .append("window.MTG_BRIDGE=WebviewNativeBridge.getInstance({debug:true});");
        // MTG_EVENT_CONFIG is declared with var, so the name exists throughout the IIFE, but it
        // only gets its value here, after window.MTG_BRIDGE is created. That order works because
        // port messages are handled as later events, after this script finishes. Each incoming
        // port message is parsed as JSON, retyped to BASE_COMMUNACATION_EVENT_NAME, and passed to
        // dispatchBridgeEvent. dispatchBridgeEvent calls each registered handler in its own
        // try/catch, then fires a bubbling CustomEvent of the same type on document. callWebview
        // builds the same base event without any port message.
        script.append("var MTG_EVENT_CONFIG={")
                // 基础通信事件名称，用于接收原生层发送的消息
                .append("BASE_COMMUNACATION_EVENT_NAME:'MTG_BRIDGE_NATIVE_MESSAGE',")
                // 禁用的子动作名称列表，防止事件循环和不必要的处理
                .append("DISABLED_SUB_ACTION_NAMES:['MTG_BRIDGE_NATIVE_MESSAGE'],")
                // 调试模式开关，true时输出详细的事件处理日志
                .append("DEBUG_ENABLED:true")
                .append("};")
                // 事件监听器初始化函数，统一处理原生层发送的事件消息
                .append("function initMTGEventListener(){")
                // 向Bridge注册MTG_BRIDGE_NATIVE_MESSAGE事件监听器
                .append("window.MTG_BRIDGE.addBridgeEventListener(MTG_EVENT_CONFIG.BASE_COMMUNACATION_EVENT_NAME,function(event){")
                .append("try{")
                // 提取事件详情对象，包含动作、数据和回调ID
                .append("var eventDetail=event.detail;")
                // 验证事件详情的有效性和完整性
                .append("if(!eventDetail||(typeof eventDetail==='undefined'?'undefined':_typeof(eventDetail))!=='object'){")
                // 如果调试模式开启，输出警告信息
                .append("if(MTG_EVENT_CONFIG.DEBUG_ENABLED){")
                // 输出无效事件详情的警告日志
                .append("console.warn(MTG_EVENT_CONFIG.BASE_COMMUNACATION_EVENT_NAME+': Invalid event detail',eventDetail)")
                .append("}")
                // 直接返回
                .append("return")
                .append("}")
                .append("var action=eventDetail.action,data=eventDetail.data,replyActionId=eventDetail.replyActionId;")
                // 验证动作字段的有效性
                .append("if(!action||typeof action!=='string'){")
                .append("if(MTG_EVENT_CONFIG.DEBUG_ENABLED){")
                .append("console.warn(MTG_EVENT_CONFIG.BASE_COMMUNACATION_EVENT_NAME+': Invalid action',action)")
                .append("}")
                // 直接返回
                .append("return")
                .append("}")
                // 防止禁用的子动作触发循环事件，避免无限递归
                .append("if(MTG_EVENT_CONFIG.DISABLED_SUB_ACTION_NAMES.includes(action)){")
                .append("if(MTG_EVENT_CONFIG.DEBUG_ENABLED){")
                // 输出循环事件预防的调试信息
                .append("console.warn(MTG_EVENT_CONFIG.BASE_COMMUNACATION_EVENT_NAME+': Prevented circular event dispatch for action \"'+action+'\"')")
                .append("}")
                // 直接返回
                .append("return")
                .append("}")
                // 调试模式下输出接收日志
                .append("if(MTG_EVENT_CONFIG.DEBUG_ENABLED){")
                .append("console.log(MTG_EVENT_CONFIG.BASE_COMMUNACATION_EVENT_NAME+' received:',{")
                .append("action:action,")
                .append("data:data,")
                .append("timestamp:new Date().toISOString()")
                .append("})")
                .append("}")
                // 构建重新分发的事件对象，使用实际的动作名称作为事件类型
                .append("var customEvent={")
                .append("type:action,")
                .append("detail:data||{}")
                .append("};")
                // 通过Bridge的事件系统重新分发事件，支持多种监听器类型
                .append("window.MTG_BRIDGE.dispatchBridgeEvent(customEvent);")
                // 调试模式下输出分发日志
                .append("if(MTG_EVENT_CONFIG.DEBUG_ENABLED){")
                .append("console.log(MTG_EVENT_CONFIG.BASE_COMMUNACATION_EVENT_NAME+' dispatched:',action,data)")
                .append("}")
                .append("}catch(error){")
                .append("console.error(MTG_EVENT_CONFIG.BASE_COMMUNACATION_EVENT_NAME+' handler error:',error)")
                .append("}")
                .append("});")
                .append("if(MTG_EVENT_CONFIG.DEBUG_ENABLED){")
                .append("console.log(MTG_EVENT_CONFIG.BASE_COMMUNACATION_EVENT_NAME+' listener initialized')")
                .append("}")
                .append("}");
        // initMTGEventListener registers one base-event handler that unwraps detail. It returns
        // early when detail is not an object, when action is not a non-empty string, or when
        // action equals the base name, which would loop back into this handler. Otherwise it
        // re-dispatches {type: action, detail: data or {}}. For example, the port message
        // '{"action":"setState","data":{"_state":"default"}}' becomes a base event, then a
        // 'setState' event with detail {_state:'default'}. That event reaches bridge listeners and
        // document listeners for 'setState'. Because this call sits inside the IIFE, the early
        // return on re-injection skips it.
        script.append("initMTGEventListener()");
        // Closes the bridge IIFE. The adapter below is a separate IIFE, so it runs even when the
        // bridge block returned early, and it needs window.mraidbridge to exist already. The
        // wrapped executeNativeCall reports notifyErrorEvent until this.nativeSDKFiredReady is
        // set. After that, it uses the original call whenever isMTGBridgeReady is false. args is
        // [command, key, value, ...], so ['resize','width',320,'height',50] becomes
        // callNative('resize',{width:320,height:50}), with null values dropped. An unmapped
        // command, a rejection or a thrown error runs the original call. Native events reach
        // handleNativeToJS because the document CustomEvent bubbles to window.
        script.append("})();");
        // MRAID适配器：将mraidbridge的原生调用转发到MTG_BRIDGE，失败时回退到原协议
        script.append("(function(){")
                .append("if(typeof window.mraidbridge==='undefined'){")
                .append("console.error('MRAID Adapter: mraidbridge 未找到，适配器无法工作');")
                .append("return")
                .append("}")
                .append("var ADAPTER_CONFIG={")
                .append("VERSION:'1.0.0'")
                .append("};")
                .append("var MRAID_METHOD_TO_MTG_BRIDGE_ACTION_MAP={")
                .append("'open':'open',")
                .append("'close':'close',")
                .append("'expand':'expand',")
                .append("'resize':'resize',")
                .append("'playVideo':'playVideo',")
                .append("'storePicture':'storePicture',")
                .append("'createCalendarEvent':'createCalendarEvent',")
                .append("'useCustomClose':'useCustomClose',")
                .append("'setOrientationProperties':'setOrientationProperties',")
                .append("'setResizeProperties':'setResizeProperties'")
                .append("};")
                .append("var MTG_BRIDGE_CALLWEBVIEW_TO_MRAID_BRIDGE_METHOD_MAP={")
                .append("fireChangeEvent:function fireChangeEvent(_ref2){var properties=_ref2.properties;window.mraidbridge.fireChangeEvent(properties)},")
                .append("nativeCallComplete:function nativeCallComplete(_ref3){var command=_ref3.command;window.mraidbridge.nativeCallComplete(command)},")
                .append("executeNativeCall:function executeNativeCall(_ref4){var args=_ref4.args;window.mraidbridge.executeNativeCall(args)},")
                .append("setCurrentPosition:function setCurrentPosition(_ref5){var x=_ref5.x,y=_ref5.y,width=_ref5.width,height=_ref5.height;")
                .append("window.mraidbridge.setCurrentPosition(x,y,width,height)},")
                .append("setDefaultPosition:function setDefaultPosition(_ref6){var x=_ref6.x,y=_ref6.y,width=_ref6.width,height=_ref6.height;")
                .append("window.mraidbridge.setDefaultPosition(x,y,width,height)},")
                .append("setMaxSize:function setMaxSize(_ref7){var width=_ref7.width,height=_ref7.height;window.mraidbridge.setMaxSize(width,height)},")
                .append("setPlacementType:function setPlacementType(_ref8){var _placementType=_ref8._placementType;window.mraidbridge.setPlacementType(_placementType)},")
                .append("setScreenSize:function setScreenSize(_ref9){var width=_ref9.width,height=_ref9.height;window.mraidbridge.setScreenSize(width,height)},")
                .append("setState:function setState(_ref10){var _state=_ref10._state;window.mraidbridge.setState(_state)},")
                .append("setIsViewable:function setIsViewable(_ref11){var _isViewable=_ref11._isViewable;window.mraidbridge.setIsViewable(_isViewable)},")
                .append("setSupports:function setSupports(_ref12){var sms=_ref12.sms,tel=_ref12.tel,calendar=_ref12.calendar,storePicture=_ref12.storePicture,inlineVideo=_ref12.inlineVideo;")
                .append("window.mraidbridge.setSupports(sms,tel,calendar,storePicture,inlineVideo)},")
                .append("notifyReadyEvent:function notifyReadyEvent(){window.mraidbridge.notifyReadyEvent()},")
                .append("notifyErrorEvent:function notifyErrorEvent(_ref13){var message=_ref13.message,action=_ref13.action;window.mraidbridge.notifyErrorEvent(message,action)},")
                .append("fireReadyEvent:function fireReadyEvent(){window.mraidbridge.fireReadyEvent()},")
                .append("fireErrorEvent:function fireErrorEvent(_ref14){var message=_ref14.message,action=_ref14.action;window.mraidbridge.fireErrorEvent(message,action)},")
                .append("notifySizeChangeEvent:function notifySizeChangeEvent(_ref15){var width=_ref15.width,height=_ref15.height;")
                .append("window.mraidbridge.notifySizeChangeEvent(width,height)},")
                .append("notifyStateChangeEvent:function notifyStateChangeEvent(){window.mraidbridge.notifyStateChangeEvent()},")
                .append("notifyViewableChangeEvent:function notifyViewableChangeEvent(){window.mraidbridge.notifyViewableChangeEvent()},")
                .append("audioVolumeChange:function audioVolumeChange(_ref16){var val=_ref16.val;window.mraidbridge.audioVolumeChange(val)}")
                .append("};")
                .append("function handleNativeToJS(event){")
                .append("var detail=event.detail||{};")
                .append("var action=detail.action;")
                .append("var data=detail.data||{};")
                .append("console.log('[MRAID-Adapter] Native→JS 调用: '+action,data);")
                .append("var handler=MTG_BRIDGE_CALLWEBVIEW_TO_MRAID_BRIDGE_METHOD_MAP[action];")
                .append("if(handler){")
                .append("try{")
                .append("handler(data);")
                .append("console.log('[MRAID-Adapter] Native→JS 调用成功: '+action)")
                .append("}catch(error){")
                .append("console.error('[MRAID-Adapter] Native→JS 调用失败: '+action+', 错误: '+error.message)")
                .append("}")
                .append("}else{")
                .append("console.warn('[MRAID-Adapter] 未找到 Native→JS 映射: '+action);")
                .append("console.warn('[MRAID-Adapter] 请在 MTG_BRIDGE_CALLWEBVIEW_TO_MRAID_BRIDGE_METHOD_MAP 中添加映射')")
                .append("}")
                .append("}")
                .append("function isMTGBridgeReady(){")
                .append("return!!(")
                .append("window.MTG_BRIDGE&&")
                .append("window.MTG_BRIDGE.bridgeReady&&")
                .append("typeof window.MTG_BRIDGE.callNative==='function'")
                .append(")")
                .append("}")
                .append("function callViaMTGBridge(args,fallback){")
                .append("var command=args[0];")
                .append("var mtgAction=MRAID_METHOD_TO_MTG_BRIDGE_ACTION_MAP[command];")
                .append("if(!mtgAction){")
                .append("console.error('[MRAID-Adapter] 未找到 MRAID 方法映射: '+command);")
                .append("console.error('[MRAID-Adapter] 请在 MRAID_METHOD_TO_MTG_BRIDGE_ACTION_MAP 中添加映射');")
                .append("if(fallback)fallback();")
                .append("return")
                .append("}")
                .append("var params={};")
                .append("for(var i=1;i<args.length;i+=2){")
                .append("var key=args[i];")
                .append("var value=args[i+1];")
                .append("if(value!==null){")
                .append("params[key]=value")
                .append("}")
                .append("}")
                .append("console.log('[MRAID-Adapter] 调用 MTG_BRIDGE: '+mtgAction+' (MRAID: '+command+')');")
                .append("try{")
                .append("window.MTG_BRIDGE.callNative(mtgAction,params)")
                .append(".then(function(response){")
                .append("console.log('[MRAID-Adapter] MTG_BRIDGE 调用成功: '+mtgAction)")
                .append("})")
                .append(".catch(function(error){")
                .append("console.warn('[MRAID-Adapter] MTG_BRIDGE 调用失败: '+error.message+'，回退到旧协议');")
                .append("if(fallback)fallback()")
                .append("})")
                .append("}catch(error){")
                .append("console.error('[MRAID-Adapter] MTG_BRIDGE 调用异常: '+error.message+'，回退到旧协议');")
                .append("if(fallback)fallback()")
                .append("}")
                .append("}")
                .append("function applyMraidAdapter(){")
                .append("var originalExecuteNativeCall=window.mraidbridge.executeNativeCall;")
                .append("if(!originalExecuteNativeCall){")
                .append("console.error('[MRAID-Adapter] 无法找到 mraidbridge.executeNativeCall，适配器安装失败');")
                .append("return false")
                .append("}")
                .append("window.mraidbridge.executeNativeCall=function(args){")
                .append("var command=args[0];")
                .append("if(!this.nativeSDKFiredReady){")
                .append("console.warn('[MRAID-Adapter] MRAID 未 ready，拒绝调用: '+command);")
                .append("this.notifyErrorEvent('mraid is not ready',command);")
                .append("return")
                .append("}")
                .append("if(isMTGBridgeReady()){")
                .append("console.log('[MRAID-Adapter] 使用 MTG_BRIDGE 新协议');")
                .append("var self=this;")
                .append("callViaMTGBridge(args,function(){")
                .append("originalExecuteNativeCall.call(self,args)")
                .append("})")
                .append("}else{")
                .append("console.log('[MRAID-Adapter] MTG_BRIDGE 不可用，使用旧协议');")
                .append("originalExecuteNativeCall.call(this,args)")
                .append("}")
                .append("};")
                .append("console.log('[MRAID-Adapter] 适配器安装成功，版本: '+ADAPTER_CONFIG.VERSION);")
                .append("return true")
                .append("}")
                .append("function setupNativeToJSListener(){")
                .append("if(!window.MTG_BRIDGE){")
                .append("console.warn('[MRAID-Adapter] MTG_BRIDGE 不存在，无法监听 Native→JS 事件');")
                .append("return")
                .append("}")
                .append("window.addEventListener('MTG_BRIDGE_NATIVE_MESSAGE',handleNativeToJS);")
                .append("console.log('[MRAID-Adapter] Native→JS 监听器已设置')")
                .append("}")
                .append("function init(){")
                .append("console.log('[MRAID-Adapter] 初始化 MRAID MTG_BRIDGE 适配器...');")
                .append("if(isMTGBridgeReady()){")
                .append("console.log('[MRAID-Adapter] 检测到 MTG_BRIDGE (版本: '+window.MTG_BRIDGE.bridgeVersion+', 平台: '+window.MTG_BRIDGE.platform+')')")
                .append("}else{")
                .append("console.warn('[MRAID-Adapter] MTG_BRIDGE 未就绪或不可用，将自动回退到旧协议')")
                .append("}")
                .append("if(applyMraidAdapter()){")
                .append("console.log('[MRAID-Adapter] 适配器已激活，MRAID 调用将优先使用 MTG_BRIDGE')")
                .append("}else{")
                .append("console.error('[MRAID-Adapter] 适配器安装失败，MRAID 将使用原始协议')")
                .append("}")
                .append("setupNativeToJSListener()")
                .append("}")
                .append("if(document.readyState==='loading'){")
                .append("document.addEventListener('DOMContentLoaded',init)")
                .append("}else{")
                .append("init()")
                .append("}")
                .append("window.MRAIDAdapter={")
                .append("version:ADAPTER_CONFIG.VERSION,")
                .append("isMTGBridgeReady:isMTGBridgeReady,")
                .append("config:ADAPTER_CONFIG")
                .append("}")
                .append("})();");
        // 执行脚本
        evaluateScript(webView, "javascript:" + script);
    }

  /**
   * Runs the ConfigScriptProvider singleton's script in the given WebView through evaluateScript,
   * with the same "javascript:" prefix and API-level switch, so the same threading expectation
   * applies. Nothing here orders this call against injectBridgeScript; each evaluates its script
   * on its own.
   */
  public void injectConfigScript(WebView webView) {
        // The script is fetched on every call, so each injection uses whatever getScript returns
        // at that moment.
        evaluateScript(webView, "javascript:" + ConfigScriptProvider
                .getInstance().getScript());
    }
}
