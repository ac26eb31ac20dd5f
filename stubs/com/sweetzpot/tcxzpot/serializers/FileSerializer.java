// Stand-in for TCXZpot (not served here): gathers the XML text and writes it to a file on save().
package com.sweetzpot.tcxzpot.serializers;

import com.sweetzpot.tcxzpot.Serializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class FileSerializer implements Serializer {
    private final File mFile;
    private final StringBuilder mText = new StringBuilder();

    public FileSerializer(File file) {
        mFile = file;
    }

    @Override
    public void print(String text) {
        mText.append(text);
    }

    public void save() throws IOException {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(mFile), StandardCharsets.UTF_8)) {
            w.write(mText.toString());
        }
    }
}
