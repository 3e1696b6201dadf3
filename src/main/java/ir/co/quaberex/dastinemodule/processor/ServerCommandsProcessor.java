/*
 * Annotation processor that, at compile time, collects every type marked @Command and generates
 * one class, DastineServerActors, which turns a JSON request string into a JSON response string.
 * process assembles that class with JavaPoet: a Gson field, a lazily created static instance,
 * handleMessage, and a calculateResponse method holding one switch case per command. The framework
 * calls init before process, and init supplies the filer, messager and element utilities that the
 * other methods use.
 */
package ir.co.quaberex.dastinemodule.processor;

import com.google.common.collect.ImmutableSet;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeSpec;

import ir.co.quaberex.dastinemodule.annotations.Command;

import java.io.IOException;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Filer;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.lang.model.util.Elements;
import javax.tools.Diagnostic;

import static javax.lang.model.element.Modifier.FINAL;
import static javax.lang.model.element.Modifier.PRIVATE;
import static javax.lang.model.element.Modifier.PUBLIC;
import static javax.lang.model.element.Modifier.STATIC;
import static javax.lang.model.element.Modifier.SYNCHRONIZED;

public class ServerCommandsProcessor extends AbstractProcessor {

    /**
     * Set in init from the processing environment and null until then.
     */
    private Filer filer;
    private Messager messager;
    private Elements elements;

    /**
     * NOTE diagnostics are only informational, while error's ERROR diagnostics make the
     * compilation fail.
     */
    private void log(String s) {
        messager.printMessage(Diagnostic.Kind.NOTE, "ServerCommandsProcessor: " + s);
    }

    private void error(String s) {
        messager.printMessage(Diagnostic.Kind.ERROR, "ServerCommandsProcessor: " + s);
    }

    /**
     * These helpers name types only by package and simple name, so the processor itself needs none
     * of these libraries; JavaPoet adds imports for them in the generated file.
     */
    private ClassName context() {
        return ClassName.get("android.content", "Context");
    }

    private ClassName gson() {
        return ClassName.get("com.google.gson", "Gson");
    }

    private ClassName jsonObject() {
        return ClassName.get("com.google.gson", "JsonObject");
    }

    private ClassName jsonParser() {
        return ClassName.get("com.google.gson", "JsonParser");
    }

    private ClassName rxSingle() {
        return ClassName.get("io.reactivex", "Single");
    }

    private ClassName webSocket() {
        return ClassName.get("org.java_websocket", "WebSocket");
    }

    private ClassName connectionData() {
        return ClassName.get("ir.co.quaberex.dastinemodule.model", "ConnectionData");
    }

    private ParameterizedTypeName rxSingleString() {
        return ParameterizedTypeName.get(rxSingle(), ClassName.get(String.class));
    }

    private ClassName dastineServerActors() {
        return ClassName.get("ir.co.quaberex.dastinemodule.service", "DastineServerActors");
    }

    /**
     * Declaring the latest version stops javac from warning that the processor supports an older
     * source level than the one being compiled.
     */
    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latestSupported();
    }

    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        filer = processingEnv.getFiler();
        messager = processingEnv.getMessager();
        elements = processingEnv.getElementUtils();
    }

    @Override
    public Set<String> getSupportedAnnotationTypes() {
        return ImmutableSet.of(Command.class.getCanonicalName());
    }

    private void addFields(TypeSpec.Builder classB) {
        // gson is final and set only by the private constructor; instance is the static singleton
        // slot and stays null until the generated init runs.
        classB.addField(FieldSpec.builder(gson(), "gson", FINAL, PRIVATE).build());
        classB.addField(FieldSpec.builder(dastineServerActors(), "instance", STATIC, PRIVATE).build());
    }

    private void addConstructorsAndSingleton(TypeSpec.Builder classB) {

        // The generated init creates the instance only on its first call; later calls ignore their
        // gson argument and return the existing one. init and getInstance are both static
        // synchronized, so they lock on the class, and getInstance returns null before any init
        // call. Because the constructor is private, init is the only way to get an instance.
        classB.addMethod(MethodSpec.methodBuilder("init")
                .addModifiers(PUBLIC, SYNCHRONIZED, STATIC)
                .returns(dastineServerActors())
                .addParameter(gson(), "gson")
                .beginControlFlow("if(instance == null)")
                .addStatement("instance = new DastineServerActors(gson)")
                .endControlFlow()
                .addStatement("return instance")
                .build());

        classB.addMethod(MethodSpec.methodBuilder("getInstance")
                .addModifiers(PUBLIC, SYNCHRONIZED, STATIC)
                .returns(dastineServerActors())
                .addStatement("return instance")
                .build());

        classB.addMethod(MethodSpec.constructorBuilder()
                .addModifiers(PRIVATE)
                .addParameter(gson(), "gson")
                .addStatement("this.gson = gson")
                .build());
    }

    private void addHandleMessage(TypeSpec.Builder classB) {
        // The generated handleMessage wraps calculateResponse in a lazy Single that runs on
        // RxJava's io scheduler and delivers its result on the Android main thread once it is
        // subscribed.
        classB.addMethod(MethodSpec.methodBuilder("handleMessage")
                .addModifiers(PUBLIC)
                .returns(rxSingleString())
                .addParameter(String.class, "message", FINAL)
                .addParameter(webSocket(), "connection", FINAL)
                .addParameter(connectionData(), "connectionData", FINAL)
                .addStatement("return Single.fromCallable(() -> calculateResponse(message, connection, connectionData))\n" +
                        "                .subscribeOn(io.reactivex.schedulers.Schedulers.io())\n" +
                        "                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())")
                .build());
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        // A round with no annotated types returns here, so later rounds do not generate the class
        // again.
        Set<? extends Element> commands = roundEnv.getElementsAnnotatedWith(Command.class);
        if (commands == null || commands.size() == 0) return true;

        TypeSpec.Builder classBuilder = TypeSpec.classBuilder(dastineServerActors())
                .addModifiers(PUBLIC, FINAL);

        addFields(classBuilder);
        addConstructorsAndSingleton(classBuilder);
        addHandleMessage(classBuilder);

        MethodSpec.Builder main = MethodSpec.methodBuilder("calculateResponse")
                .addModifiers(PRIVATE)
                .returns(String.class)
                .addParameter(String.class, "request")
                .addParameter(webSocket(), "connection", FINAL)
                .addParameter(connectionData(), "connectionData", FINAL);

        // The generated preamble returns null for a null or empty request and reads the command
        // name from the request's command property. It then returns the
        // DastineRPC.invalidSignature result when the connection's config reports isVerify false.
        // A default AppConfig reports true, so this check passes unless config has been replaced
        // by a parsed one whose verification failed.
        main.addCode("if(request == null || request.length()==0) return null;\n\n" +
                "com.google.gson.JsonParser parser = new com.google.gson.JsonParser();\n" +
                "com.google.gson.JsonObject obj = parser.parse(request).getAsJsonObject();\n" +
                "String command = obj.get(\"command\").getAsString();\n\n" +
                "if(connectionData != null && connectionData.config != null && !connectionData.config.isVerify()){\n" +
                "  return gson.toJson(ir.co.quaberex.dastinemodule.rpc.DastineRPC.invalidSignature(command));\n" +
                "}\n\n");
        main.beginControlFlow("switch (command)");
        // Each case gets numbered variable names because locals declared in one case share the
        // scope of the whole switch block, and equal names would not compile. Duplicate @Command
        // values would also produce duplicate case labels, which javac rejects.
        int caseNumber = 0;
        for (Element e : commands) {
            caseNumber++;
            String commandName = e.getAnnotation(Command.class).value();
            String requestClass = elements.getPackageOf(e) + "." + e.getSimpleName();
            // An empty value is reported as a compile error, and process stops at once without
            // writing anything.
            if (commandName.length() == 0) {
                error("command cannot be empty " + requestClass);
                return false;
            }
            String response = "response" + caseNumber;
            String request = "request" + caseNumber;

            // Example: @Command("ping") on a.b.Ping as the first element yields case "ping".
            // There, a.b.Ping.Request request1 is parsed from the whole JSON request and given the
            // connection and its data. It is then passed to new a.b.Ping.Response(request1), which
            // is tagged with "ping" and serialized with gson.
            main.addCode("\ncase \"" + commandName + "\" : \n");
            main.addStatement(requestClass + ".Request " + request + " = gson.fromJson(request, " + requestClass + ".Request.class)");
            main.addStatement(request + ".setConnection(connection)");
            main.addStatement(request + ".setConnectionData(connectionData)");
            main.addStatement(requestClass + ".Response " + response + " = new " + requestClass + ".Response(" + request + ")");
            main.addStatement(response + ".setCommand(\"" + commandName + "\")");
            main.addStatement(response + ".setConnection(connection)");
            main.addStatement(response + ".setConnectionData(connectionData)");
            main.addStatement("return gson.toJson(" + response + ")");
        }
        // Any command without a matching case gets the DastineRPC.notSupported result for that
        // name.
        main.addCode("\ndefault: return gson.toJson(ir.co.quaberex.dastinemodule.rpc.DastineRPC.notSupported(command));");
        main.endControlFlow();
        classBuilder.addMethod(main.build());

        // The file is written in this package, but the generated types refer to the package in
        // dastineServerActors, so the two must stay equal.
        String packageName = "ir.co.quaberex.dastinemodule.service";
        // An IOException is reported as a compile error, so the build fails where the class could
        // not be written.
        try {
            JavaFile.builder(packageName, classBuilder.build())
                    .build()
                    .writeTo(filer);
        } catch (IOException e) {
            error("could not write DastineServerActors: " + e.getMessage());
        }
        // Returning true claims @Command, so no later processor is asked to handle it.
        return true;
    }
}
