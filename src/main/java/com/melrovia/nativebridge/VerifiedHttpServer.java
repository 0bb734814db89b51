package com.melrovia.nativebridge;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * An IOException from accept while the socket is open is ignored and the loop keeps going; once
 * the socket is closed, the loop ends. For a 1000-byte file, "Range: bytes=200-" gives 206 with
 * "bytes 200-999/1000" and 800 bytes, "bytes=0-5000" is clamped to end 999, and "bytes=1000-"
 * closes the connection without any response.
 */
final class VerifiedHttpServer implements Closeable { private final File root; private final Set<String> allowed; private final ServerSocket server; private final ThreadPoolExecutor pool=new ThreadPoolExecutor(4,4,0,TimeUnit.SECONDS,new ArrayBlockingQueue<>(32)); VerifiedHttpServer(File r,Set<String> files)throws Exception{root=r.getCanonicalFile();allowed=new HashSet<>(files);server=new ServerSocket(0,16,InetAddress.getByName("127.0.0.1"));Thread t=new Thread(()->{while(!server.isClosed()){try{Socket s=server.accept();try{pool.execute(()->serve(s));}catch(RejectedExecutionException e){s.close();}}catch(IOException e){if(server.isClosed())break;}}},"melrovia-verified-assets");t.setDaemon(true);t.start();}
 /**
  * Reads the port the socket was actually bound to, so it only means something after construction.
  * The index.js it names is served only if that exact name was in the allowlist.
  */
 String entry(){return "http://127.0.0.1:"+server.getLocalPort()+"/index.js";}
 // Serves only allowlisted files below root over loopback, with optional single byte-range support.
 private void serve(Socket socket){try(Socket s=socket){if(server.isClosed())return;s.setSoTimeout(5000);BufferedReader in=new BufferedReader(new InputStreamReader(s.getInputStream(),StandardCharsets.US_ASCII));String line=in.readLine();if(line==null||line.length()>4096)return;String[] parts=line.split(" ");if(parts.length!=3||!(parts[0].equals("GET")||parts[0].equals("HEAD")))return;String range=null;int headerBytes=0;while((line=in.readLine())!=null&&!line.isEmpty()){headerBytes+=line.length();if(headerBytes>16384)return;if(line.toLowerCase(Locale.ROOT).startsWith("range:"))range=line.substring(6).trim();}String raw=parts[1].split("\\?",2)[0];if(!raw.startsWith("/")||raw.startsWith("//"))return;String rel=URLDecoder.decode(raw.substring(1),"UTF-8");if(!TrustCrypto.safePath(rel)||!allowed.contains(rel)){s.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));return;}File f=new File(root,rel).getCanonicalFile();if(!f.getPath().startsWith(root.getPath()+File.separator)||!f.isFile())return;long start=0,end=f.length()-1;boolean ranged=false;if(range!=null&&range.matches("bytes=[0-9]+-[0-9]*")){String[] bounds=range.substring(6).split("-",-1);start=Long.parseLong(bounds[0]);if(!bounds[1].isEmpty())end=Math.min(end,Long.parseLong(bounds[1]));if(start>end||start>=f.length())return;ranged=true;}String type=rel.endsWith(".js")?"application/javascript":rel.endsWith(".json")?"application/json":rel.endsWith(".png")?"image/png":rel.endsWith(".mp3")?"audio/mpeg":"application/octet-stream";long outputLength=f.length()==0?0:end-start+1;OutputStream out=s.getOutputStream();out.write(("HTTP/1.1 "+(ranged?"206 Partial Content":"200 OK")+"\r\nContent-Type: "+type+"\r\nContent-Length: "+outputLength+"\r\nAccept-Ranges: bytes\r\nCache-Control: no-store\r\nConnection: close\r\n"+(ranged?"Content-Range: bytes "+start+"-"+end+"/"+f.length()+"\r\n":"")+"\r\n").getBytes(StandardCharsets.US_ASCII));if(parts[0].equals("HEAD"))return;try(RandomAccessFile in2=new RandomAccessFile(f,"r")){in2.seek(start);byte[] b=new byte[32768];long remaining=outputLength;while(remaining>0){int read=in2.read(b,0,(int)Math.min(remaining,b.length));if(read<0)break;out.write(b,0,read);remaining-=read;}}}catch(Exception ignored){} }
 /**
  * Closing the socket makes accept throw, which ends the accept thread. shutdownNow interrupts
  * workers; the queued connections it returns are run here, and serve closes them unserved.
  */
 @Override public void close()throws IOException{server.close();for(Runnable queued:pool.shutdownNow())queued.run();}}
