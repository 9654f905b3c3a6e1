/*
 * Opens a password-authenticated SSH session from a server config and runs a list of commands
 * through one interactive shell channel, streaming each output line to a callback. connect() must
 * succeed before execCommand(), which reuses the session that connect() stores, and close() ends
 * that session. The exit status of the remote shell is returned and is also sent to the callback
 * as the last line.
 */
package com.rallavex.tse.tasks.shell;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * shell连接工具
 */
public class JschShellConnection {

    private static final Logger log = LoggerFactory.getLogger(JschShellConnection.class);

    private JSch jSch;

    private Session session;

    private ShellTaskServerProperties.ServerConfig serverConfig;

    public JschShellConnection(ShellTaskServerProperties.ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    public boolean connect() throws Exception {
        jSch = new JSch();
        // Host keys are loaded from the user's ~/.ssh/known_hosts only when that file exists. With
        // StrictHostKeyChecking set to yes below, JSch rejects a host whose key is not in the
        // loaded list, so connect throws instead of returning false.
        String knownHosts = System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts";
        if (new File(knownHosts).isFile()) {
            jSch.setKnownHosts(knownHosts);
        }
        boolean isConnection = false;
        session = jSch.getSession(serverConfig.getUser(), serverConfig.getHost(), serverConfig.getPort());
        session.setPassword(serverConfig.getPassword());
        Properties config = new Properties();
        config.put("StrictHostKeyChecking", "yes");
        session.setConfig(config);
        // 3000 ms is passed to JSch as the session timeout, which bounds the connect call.
        session.setTimeout(3000);
        session.connect();
        isConnection = session.isConnected();
        if (!isConnection) {
            log.error("【连接】获取连接失败");
        }
        return isConnection;
    }

    public void close() {
        // Does nothing if connect was never called or the session has already dropped.
        if (session != null && session.isConnected()) {
            session.disconnect();
        }
    }


    public int execCommand(List<String> commands, Consumer<String> outCallback)  {
        // Stays -1 when the channel fails, so a failed run is not taken for success.
        int exitStatus = -1;
        Channel channel = null;

        PrintStream out = null;

        try {
            channel = session.openChannel("shell");
            ChannelShell channelShell = (ChannelShell) channel;
            channelShell.setPtyType("VT100");

            channelShell.connect();

            out = new PrintStream(channel.getOutputStream());

            //发送多条命令
            for (String command : commands) {
                out.println(command);
            }
            // exit 退出。很重要
            out.println("exit");
            out.flush();

            InputStream in = channel.getInputStream();
            // 实时读取获取单条命令stdout直接返回的内容
            String line;
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            while ((line = reader.readLine()) != null) {
                outCallback.accept(line);
            }
            // End of stream can arrive before JSch marks the channel closed. Polling every 10 ms
            // until then lets getExitStatus return the shell's exit code instead of -1.
            while (!channel.isClosed()) {
                Thread.sleep(10);
            }
            exitStatus = channel.getExitStatus();
            outCallback.accept(String.valueOf(exitStatus));
        } catch (IOException | JSchException | InterruptedException e) {
            log.error(e.getMessage());
        } finally {
            try {
                if (channel != null) {
                    channel.disconnect();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                log.warn("ssh channel 断开失败");
            }

        }
        return exitStatus;
    }

}
