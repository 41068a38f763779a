package com.ibm.crypto.provider;

import ibm.security.internal.interfaces.TlsMasterSecret;

final class TlsMasterSecretGenerator$TlsMasterSecretKey
    implements TlsMasterSecret
{

    public int getMajorVersion()
    {
        return majorVersion;
    }

    public int getMinorVersion()
    {
        return minorVersion;
    }

    @Override
    public String getAlgorithm()
    {
        return strings[1];
    }

    @Override
    public String getFormat()
    {
        return strings[0];
    }

    @Override
    public byte[] getEncoded()
    {
        return (byte[])key.clone();
    }

    private byte key[];
    private final int majorVersion;
    private final int minorVersion;
    private static final String strings[];

    // Decodes the obfuscated string table
    static 
    {
        String table[] = new String[2];
        int index = 0;
        String s = "";
        int state = -1;
label0:
        do
        {
            char chars[] = s.toCharArray();
            int length = chars.length;
            for(int pos = 0; length > pos; pos++)
            {
                char c = chars[pos];
                char mask;
                int slot = pos % 5;
                switch(slot)
                {
                default:
                    mask = '/';
                    break;

                case 0:
                    mask = 'h';
                    break;

                case 1:
                    mask = '-';
                    break;

                case 2:
                    mask = 'A';
                    break;

                case 3:
                    mask = '_';
                    break;
                }
                chars[pos] = (char)(c ^ mask);
            }

            s = (new String(chars)).intern();
            switch(state)
            {
            default:
                table[index] = s;
                index = 1;
                s = "";
                state = 0;
                continue;

            case 0:
                table[index] = s;
                break label0;
            }
        } while(true);
        strings = table;
    }

    TlsMasterSecretGenerator$TlsMasterSecretKey(byte key[], int majorVersion, int minorVersion)
    {
        this.key = key;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }
}
